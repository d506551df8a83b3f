package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Writes each ACRA crash report as JSON into the app's own Pictures directory, one timestamped
 * file per report. Any failure is only logged, so send never throws.
 */
public class CrashReportFiler implements ReportSender
{
	private final Context context;

	public CrashReportFiler(Context context)
	{
		this.context = context;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException
	{
		try
		{
			FileOutputStream out;
			File pictureFileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (pictureFileDir.exists() || pictureFileDir.mkdirs())
			{
				String filename = "Kodak_Log_" + Util.getDateFormattedString() + ".txt";
				filename =  pictureFileDir.getPath()+File.separator+filename;
				out = new FileOutputStream(filename);
				try
				{
					out.write(report.toJSON().toString().getBytes());
				}
				finally
				{
					out.close();
				}
			}
		}
		catch (Throwable e)
		{
			Log.e("CrashReport", "Error: " + e.getMessage());
		}
	}
}
