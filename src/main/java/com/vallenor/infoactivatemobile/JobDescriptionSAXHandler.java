/*
 * Turns a SharePoint list response, read by SAX, into JobDescription objects. Each row element
 * becomes a job, and its mobile scanner settings decide whether the job is handed to InsertJob.
 * The contentType, Field, Default and value or CHOICE elements that follow fill in that job's
 * content types, columns, defaults and allowed values. State passes between callbacks through the
 * current job, content type and column fields, so each nested element attaches to whatever the
 * latest enclosing element left there. startElement clears the text flags on every start tag, and
 * characters only collects text while one of them is set.
 */
package com.vallenor.infoactivatemobile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JobDescriptionSAXHandler extends HttpHelper.SAXParserHandler {
	protected JobDescription currentJob = null;
	protected JobDescription.SharepointContentType currentContentType = null;
	protected JobDescription.SharepointColumn currentColumn = null;
	protected boolean inDefault = false;
	protected boolean inColumn = false;
	protected boolean inChoice = false;
	protected boolean pagedResultsNeedsMore = false;
	protected boolean foundElement = false;
	/**
	 * When true, row and contentType elements are ignored, so Field elements are only collected
	 * into a content type already held in currentContentType.
	 */
	protected boolean onlyGetColumnInformation = false;
	/**
	 * Defaults used when the settings text lacks a tag: a row is not mobile-enabled unless its
	 * settings say so, while editing, indexing and content type selection stay enabled.
	 */
	private class ScannerSettings {
		public boolean EditingEnabled = true;
		public boolean IndexingEnabled = true;
		public boolean MobileEnabled = false;
		public boolean ContentTypeEnabled = true;
	}

	/**
	 * Hook called once for each mobile-enabled row after its fields are filled in; it does nothing
	 * here, so a subclass must override it to keep the jobs.
	 */
	public void InsertJob(JobDescription j) {}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Every start tag clears the text flags, so text is collected only until the next element
		// begins; clearing inChoice means the next value text starts a new allowed value.
		inDefault = false;
		inColumn = false;
		foundElement = false;
		inChoice = false;
		if (localName.equalsIgnoreCase("row") && !onlyGetColumnInformation) {
			foundElement = true;
			currentJob = new JobDescription();
			// The job is built before the settings are checked, so currentJob is replaced even for
			// a row that is not mobile-enabled, and that row's content types then attach to a job
			// InsertJob never received.
			currentJob.ScannerSettings = attributes.getValue("ows_KodakScannerSettings");
			ScannerSettings scannerSettings = ParseScannerSettings(currentJob.ScannerSettings);
			if (scannerSettings.MobileEnabled) {
				currentJob.EditEnabled = scannerSettings.EditingEnabled;
				currentJob.IndexEnabled = scannerSettings.IndexingEnabled;
				currentJob.ContentTypeEnabled = scannerSettings.ContentTypeEnabled;
				currentJob.Name = attributes.getValue("ows_LinkTitle");
				currentJob.ContentType = attributes.getValue("ows_KodakDocContentTypeId");
				currentJob.ID = attributes.getValue("ows_ID");
				currentJob.Library = attributes.getValue("ows_KodakDocumentLibraryGuid");
				currentJob.Title = attributes.getValue("ows_Title");
				currentJob.UniqueID = attributes.getValue("ows_UniqueId");
				currentJob.WorkOrder1 = attributes.getValue("ows_KodakWorkOrder1");
				currentJob.WorkOrder2 = attributes.getValue("ows_KodakWorkOrder2");
				InsertJob(currentJob);
			}
			// A new row drops the previous content type and column so its Field and value elements
			// cannot land on the prior job.
			currentContentType = null;
			currentColumn = null;
		} else if (localName.equalsIgnoreCase("contentType") && (currentJob != null) && !onlyGetColumnInformation){
			foundElement = true;
			boolean acceptableContentType = true;
			String ID = attributes.getValue("ID");
			// An ID that starts with any listed prefix (indexOf returns 0) rejects the content
			// type.
			for (String ct : JobDescription.ContentTypeIDPrefixesToAvoid) {
				if (ID.indexOf(ct) == 0) {
					acceptableContentType = false;
				}
			}
			if (acceptableContentType) {
				currentContentType = currentJob.new SharepointContentType();
				currentContentType.Name = attributes.getValue("Name");
				currentContentType.ID = ID;
				currentJob.ContentTypes.add(currentContentType);
				currentColumn = null;
			} else {
				// A rejected content type clears currentContentType, which makes the Field branch
				// skip every field until the next accepted content type.
				currentContentType = null;
			}
		} else if (localName.equalsIgnoreCase("Field") && currentJob != null && (currentContentType != null)) {
			foundElement = true;
			boolean useField = false;
			String readonly = attributes.getValue("ReadOnly");
			String hidden = attributes.getValue("Hidden");
			if (currentContentType != null) {
				// A field marked ReadOnly or Hidden as TRUE, in any letter case, is skipped.
				if ((readonly != null && readonly.equalsIgnoreCase("TRUE")) || hidden != null && hidden.equalsIgnoreCase("TRUE")) {
					useField = false;
				} else {
					useField = true;
				}
			}
			if (useField) {
				String internalName = attributes.getValue("Name");
				if (JobDescription.ColumnNamesToAvoid.contains(internalName)) {
					useField = false;
				} else {
					useField = true;
				}
			}
			if (useField) {
				String type = attributes.getValue("Type");
				JobDescription.COLUMN_TYPE colType = JobDescription.getColumnType(type);
				// Types that getColumnType maps to NONE produce no column and leave currentColumn
				// as it was.
				if (colType != JobDescription.COLUMN_TYPE.NONE) {
					currentColumn = new JobDescription.SharepointColumn();
					currentColumn.DisplayName = attributes.getValue("DisplayName");
					currentColumn.Name = attributes.getValue("Name");
					currentColumn.ID = attributes.getValue("ID");
					currentColumn.type = colType;
					currentColumn.Min = attributes.getValue("Min");
					currentColumn.Max = attributes.getValue("Max");
					// MaxLength is used as the limit when no Max attribute is present.
					if (currentColumn.Max == null) {
						currentColumn.Max = attributes.getValue("MaxLength");
					}
					currentColumn.Format = attributes.getValue("Format");
					currentColumn.Default = attributes.getValue("Default");
					String attrib = attributes.getValue("Decimals");
					// An absent or empty Decimals leaves the column's own default; an unparsable
					// one, such as "2.5", becomes 0.
					if (attrib != null && !attrib.isEmpty()) {
						try {
							currentColumn.Decimals = Integer.parseInt(attrib);
						} catch (NumberFormatException e) {
							currentColumn.Decimals = 0;
						}
					}
					attrib = attributes.getValue("Required");
					// Required is only overwritten when the attribute exists; any value other than
					// TRUE sets it false.
					if (attrib != null) {
						currentColumn.Required = (attrib.equalsIgnoreCase("TRUE"));
					}
					currentContentType.columns.add(currentColumn);
				}
			}
		} else if (localName.equalsIgnoreCase("Default") && (currentColumn != null)) {
			foundElement = true;
			// Text inside Default is appended by characters to any Default attribute already
			// stored on the column.
			inDefault = true;
		} else if ((localName.equalsIgnoreCase("value") || localName.equalsIgnoreCase("CHOICE")) && (currentJob != null) && (currentColumn != null)) {
			foundElement = true;
			inColumn = true;
		} else if (localName.equalsIgnoreCase("data")) {
			foundElement = true;
			String posNext = attributes.getValue("ListItemCollectionPositionNext");
			if (posNext != null && !posNext.isEmpty()) {
				// A non-empty ListItemCollectionPositionNext means the server holds further rows
				// beyond this page.
				hasMorePages = true;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inColumn || inDefault) {
			String value = new String(ch, start, length);
			// SAX may deliver text in several chunks. They are joined, so each value or CHOICE
			// element gives one allowed value; inChoice marks that its first chunk is stored.
			if (inColumn) {
				if (inChoice) {
					// Later chunks extend the last stored value; for example "Inv" then "oice"
					// yields the single entry "Invoice".
					int last = this.currentColumn.valuesAllowed.size() - 1;
					this.currentColumn.valuesAllowed.set(last, this.currentColumn.valuesAllowed.get(last) + value);
				} else {
					this.currentColumn.valuesAllowed.add(value);
				}
				inChoice = true;
			} else if (inDefault) {
				if (this.currentColumn.Default == null) {
					this.currentColumn.Default = value;
				} else {
					this.currentColumn.Default = this.currentColumn.Default + value;
				}
			}
		}
	}
	
	private ScannerSettings ParseScannerSettings(String settings) {
		ScannerSettings s = new ScannerSettings();
		// A row without settings keeps the defaults, so it is not mobile-enabled.
		if (settings == null) return s;
		// looking for MobileSettings
		int pos = settings.indexOf("MobileSettings");
		// A match at index 0 counts as not found here, as in every tag search below. The value is
		// read between the tag names: for "<Enabled>true</Enabled>", pos+8 skips "Enabled>" and
		// pos1-1 drops the "<" before "/Enabled", leaving "true".
		if (pos > 0) {
			pos = settings.indexOf("Enabled", pos);
			if (pos > 0) {
				int pos1 = settings.indexOf("/Enabled", pos);
				if (pos1 > 0) {
					s.MobileEnabled = settings.substring(pos+8, pos1-1).equalsIgnoreCase("true");
				}
			}
		}
		// The three feature tags are only read for mobile-enabled settings; each offset is the tag
		// name length plus one for the closing bracket, such as 14 for "EnableEditing>".
		if (s.MobileEnabled) {
			pos = settings.indexOf("EnableEditing");
			if (pos > 0) {
				int pos1 = settings.indexOf("/EnableEditing", pos);
				if (pos1 > 0) {
					s.EditingEnabled = settings.substring(pos+14, pos1-1).equalsIgnoreCase("true");
				}
			}
			pos = settings.indexOf("EnableIndexing");
			if (pos > 0) {
				int pos1 = settings.indexOf("/EnableIndexing", pos);
				if (pos1 > 0) {
					s.IndexingEnabled = settings.substring(pos+15, pos1-1).equalsIgnoreCase("true");
				}
			}
			pos = settings.indexOf("EnableContentTypeSelection");
			if (pos > 0) {
				int pos1 = settings.indexOf("/EnableContentTypeSelection", pos);
				if (pos1 > 0) {
					s.ContentTypeEnabled = settings.substring(pos+27, pos1-1).equalsIgnoreCase("true");
				}
			}
		}
		return s;
	}
}
