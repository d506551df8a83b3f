package com.vallenor.infoactivatemobile;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Writes each ACRA crash report as JSON into the public Pictures directory, one timestamped file
 * per report. Any failure is only logged, so send never throws.
 */
public class CrashReportFiler implements ReportSender
{
	@Override
	public void send(CrashReportData report) throws ReportSenderException
	{
		try
		{
			FileOutputStream out;
			File pictureFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (pictureFileDir.exists() || pictureFileDir.mkdirs())
			{
				String filename = "Kodak_Log_" + Util.getDateFormattedString() + ".txt";
				filename =  pictureFileDir.getPath()+File.separator+filename;
				out = new FileOutputStream(filename);
				
				String x = report.toJSON().toString();
				byte[] bytes = x.getBytes();
				out.write(bytes);
				out.close();
			}
		}
		catch (Throwable e)
		{
			Log.e("CrashReport", "Error: " + e.getMessage());
		}
	}
}
