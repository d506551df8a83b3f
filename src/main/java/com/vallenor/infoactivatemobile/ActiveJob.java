/*
 * Saves and restores a job record as XML: a JobDescription, metadata values keyed by column ID,
 * and image file paths. The XML is written through Util.getEncryptedOutputStream and read back
 * through Util.getDecryptedInputStream. writeToFile serialises the fields inside one kia:activejob
 * root element. readFromFile parses the XML with the nested JobHandler, which fills a fresh
 * ActiveJob as SAX events arrive. Both pass Util only the last segment of the stored path, and
 * deleteFiles removes the image files before the job file itself.
 */
package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActiveJob {
	private final static String TAG = "ActiveJob";

	public JobDescription job = null;
	public String fileName = null;
	/**
	 * Metadata values keyed by column ID; on write, only IDs that job.getColumn resolves are
	 * emitted.
	 */
	public final HashMap<String, String> columnData = new HashMap<String, String>();
	public final Vector<String> imageFileNames = new Vector<String>();

	public ActiveJob() {
	}

	public ActiveJob(JobDescription j) {
		job = j;
	}

	/**
	 * Returns the path written, or null after any failure. A null fileName is first derived from
	 * the job name and Util's date string, e.g. <filesDir>/Invoices_<date>.job.
	 */
	public String writeToFile(Context myContext) {
		OutputStream outputFile = null;
		try {
			if (fileName == null) {
				if (this.job != null)
					fileName = myContext.getFilesDir() + File.separator
							+ job.Name + "_" + Util.getDateFormattedString()
							+ ".job";
				else
					fileName = myContext.getFilesDir() + File.separator
							+ Util.getDateFormattedString() + ".job";
			}
			String internalFileName = fileName;
			// Only a separator after the first character triggers the cut, so "/a.job" stays whole
			// while "/files/a.job" becomes "a.job".
			if (fileName.lastIndexOf(File.separator) > 0) {
				internalFileName = fileName.substring(fileName
						.lastIndexOf(File.separator) + 1);
			}
			outputFile = Util.getEncryptedOutputStream(internalFileName,
					myContext);

			String outputString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><kia:activejob xmlns:kia=\"http://schemas.infoactivate.vallenor.com/v0.1/\" >";
			outputFile.write(outputString.getBytes(Charset.forName("UTF-8")));
			// Without a job, no description or metadata is written, but image entries and the
			// closing tag still are.
			if (job != null) {
				job.writeToOutputStream(outputFile);
				// Write out the metadata
				Iterator<String> i = columnData.keySet().iterator();
				while (i.hasNext()) {
					String id = i.next();
					String val = columnData.get(id);
					JobDescription.SharepointColumn col = this.job
							.getColumn(id);
					// Keys with no matching column are dropped from the output without notice.
					if (col != null) {
						outputString = "<kia:Metadata Name=\"" + Util.convertToAmpersandSafety(col.Name)
								+ "\" ID=\"" + col.ID + "\" >"
								+ Util.convertToAmpersandSafety(val)
								+ "</kia:Metadata>";
						outputFile.write(outputString.getBytes(Charset
								.forName("UTF-8")));
					}
				}
			}
			for (int x = 0; x < imageFileNames.size(); x++) {
				outputString = "<kia:Image FileName=\""
						+ imageFileNames.get(x) + "\" />";
				outputFile.write(outputString.getBytes(Charset.forName("UTF-8")));
			}
			outputString = "</kia:activejob>";
			outputFile.write(outputString.getBytes(Charset.forName("UTF-8")));
			outputFile.flush();
		} catch (Throwable t) {
			String msg = "Error: " + t.getMessage();
			Log.e(TAG, msg);
			// Clearing fileName makes this call return null and makes the next call derive a fresh
			// name.
			fileName = null;
		} finally {
			try {
				if (outputFile != null) {
					outputFile.close();
					System.gc();
				}
			} catch (Throwable t) {
				Log.e(TAG, "File Close Error:" + t.getMessage());
			}
		}
		return fileName;
	}

	/**
	 * Returns null when the stream cannot be opened or an error occurs before the object exists. A
	 * parse failure after that still returns the partly filled job with fileName set.
	 */
	static public ActiveJob readFromFile(String fileName, Context myContext) {
		ActiveJob returnVal = null;
		InputStream inputFile = null;
		try {
			String internalFileName = fileName;
			if (fileName.lastIndexOf(File.separator) > 0) {
				internalFileName = fileName.substring(fileName
						.lastIndexOf(File.separator) + 1);
			}
			inputFile = Util.getDecryptedInputStream(internalFileName,
					myContext);
			if (inputFile != null) {
				returnVal = new ActiveJob();
				returnVal.fileName = fileName;
				// Inner-class instance bound to returnVal, the same object that it fills.
				JobHandler handler = returnVal.new JobHandler(returnVal);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes localName carry "Metadata" and "Image" without the
				// kia: prefix, which the handler's comparisons rely on.
				factory.setNamespaceAware(true);
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(inputFile, handler);
			}

		} catch (Throwable t) {
			Log.e(TAG, "ReadFromFile Error: " + t.getMessage());
		} finally {
			try {
				if (inputFile != null) {
					inputFile.close();
					System.gc();
				}
			} catch (Throwable t) {
				Log.e(TAG, "File Close Error:" + t.getMessage());
			}
		}
		return returnVal;
	}

	public class JobHandler extends JobDescriptionSAXHandler {
		private ActiveJob _job = null;
		private String _currentMetadataID = null;
		private boolean _inMetadata = false;

		public JobHandler(ActiveJob j) {
			_job = j;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Every start tag ends any metadata text run, so characters only gathers text that
			// follows a Metadata start tag.
			_inMetadata = false;
			super.startElement(uri, localName, qName, attributes);
			// Elements the base handler claims through foundElement are left to it; only the rest
			// are checked here.
			if (foundElement == false) {
				// Add the item
				if (localName.equalsIgnoreCase("Metadata")) {
					_currentMetadataID = attributes.getValue("ID");
					_inMetadata = true;
				} else if (localName.equalsIgnoreCase("Image")) {
					// A missing FileName attribute adds null to the list.
					_job.imageFileNames.add(attributes.getValue("FileName"));
				}
			}
		}

		// XML element value
		@Override
		public void characters(char[] ch, int start, int length) {
			if (_inMetadata) {
				String characters = new String(ch, start, length);
				String earlier = _job.columnData.get(_currentMetadataID);
				// SAX may hand the value in several chunks (one at each entity such as &amp;), so
				// they are joined; the next start tag clears the flag.
				_job.columnData.put(_currentMetadataID, earlier == null ? characters : earlier + characters);
			} else {
				super.characters(ch, start, length);
			}
		}

		/**
		 * Overrides the base handler's hook so the JobDescription it builds is attached to the job
		 * being read.
		 */
		@Override
		public void InsertJob(JobDescription job) {
			_job.job = job;
		}
	}

	public void deleteFiles(Context myContext) {
		// File.delete results are ignored, so a missing image does not stop the loop.
		for( String filename: imageFileNames) {
			File f = new File(filename);
			f.delete();
		}
		deleteContextFile(fileName, myContext);
	}

	/**
	 * Context.deleteFile takes a name inside the app's private files directory, so the path is
	 * reduced to its last segment first. A false result is logged at info level, an exception at
	 * error level, and a null name does nothing.
	 */
	public static void deleteContextFile(String fileName, Context myContext)
	{
		if( fileName != null) {
			String internalFileName = fileName;
			try {
				int pos = fileName.lastIndexOf(File.separator);
				if (pos > 0) {
					internalFileName = fileName.substring(pos + 1);
				}
				boolean deleted = myContext.deleteFile(internalFileName);
				if(deleted == false) {
					Log.i(TAG, "Error deleting file: " + fileName);
				}
			} catch ( Throwable t) {
				Log.e(TAG, "Error deleting file: " + fileName + " : " + t.getMessage());
			}
		}
	}
}
