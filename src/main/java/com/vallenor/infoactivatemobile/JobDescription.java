/*
 * Holds one job's list settings, the content types and columns fetched for it, and the checks for
 * values typed into those columns. getContentTypes posts a SOAP request for the list's content
 * types and hands the response to a JobListParser bound to this object. getContentTypesColumns
 * then posts one request per entry in ContentTypes, each with a parser tied to that type and set
 * to read only column information. writeToOutputStream serialises the header fields and every
 * content type that has columns, then removes the empty types from ContentTypes. The static
 * validate methods work on a single SharepointColumn and return the value to keep paired with an
 * error message or null.
 */
package com.vallenor.infoactivatemobile;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class JobDescription {
	private static final String TAG = "JobDescription";
	public String 					ID;
	public String					Library;
	public String 					Name;
	public String					UniqueID;
	public String					Title;
	public String					ContentType;
	public String					ScannerSettings;
	public String					WorkOrder1;
	public String					WorkOrder2;
	
	/**
	 * Static and shared by every instance; the constructor adds entries only while a set is empty,
	 * so they are filled once.
	 */
	public static final HashSet<String> 					ColumnNamesToAvoid = new HashSet<String>();
	public static final HashSet<String>						ContentTypeIDPrefixesToAvoid = new HashSet<String>();
	/**
	 * Static, so once getContentTypesColumns sets it after a failure, its per-type loop stops in
	 * later calls on any instance too.
	 */
	public static boolean 									abortingRequest 		= false;
	/**
	 * Searched by getContentType and getColumn, walked by getContentTypesColumns, and pruned by
	 * writeToOutputStream, which drops entries with no columns.
	 */
	public final ArrayList<SharepointContentType>			ContentTypes			= new ArrayList<SharepointContentType>();
	public enum COLUMN_TYPE {
	    TEXT,
	    NOTE,
	    NUMBER,
	    CHOICE,
	    MULTICHOICE,
	    CURRENCY,
	    DATETIME,
	    BOOLEAN,
	    LOOKUP,
	    URL,
	    USER,
	    GRAYED,
	    NONE
	}
	
	/**
	 * Static nested, so columns can be built and validated without a JobDescription; optional
	 * fields stay null, Decimals -1 and Required false until set, and writeToOutputStream omits
	 * them in that state.
	 */
	public static class SharepointColumn {
		public String								Name;
		public String								ID;
		public String								DisplayName;
		public COLUMN_TYPE							type;
		public final ArrayList<String>				valuesAllowed = new ArrayList<String>();
		public int									Decimals = -1;
		public String								Min = null;
		public String								Max = null;
		public String 								Default = null;
		public boolean 								Required = false;
		public String								Format = null;
		
		public void		setType(String colType)	{
			type = JobDescription.getColumnType(colType);
		}
	}
	
	/**
	 * Inner class, so every instance needs an enclosing JobDescription to be created.
	 */
	public class SharepointContentType {
		public String 								Name;
		public String								ID;
		public final ArrayList<SharepointColumn>	columns = new ArrayList<SharepointColumn>();
	}
	/**
	 * Holds the time this object was constructed.
	 */
	public Date						jobLastRead = new Date();

	public boolean 					IndexEnabled;
	public boolean 					EditEnabled;
	public boolean					ContentTypeEnabled;
	public boolean					CheckInRequired;
	
	/**
	 * Defaults: indexing, editing and content types on, check-in not required.
	 */
	public JobDescription() {
		if( JobDescription.ColumnNamesToAvoid.size() == 0 ) {
			JobDescription.ColumnNamesToAvoid.add("FileLeafRef");				// Leaf Name
			JobDescription.ColumnNamesToAvoid.add("KodakCAMProcessingStatus");	// Processing status
			JobDescription.ColumnNamesToAvoid.add("KodakJobName");
		}
		
		if( JobDescription.ContentTypeIDPrefixesToAvoid.size() == 0 ) {
			JobDescription.ContentTypeIDPrefixesToAvoid.add("0x012");
		}
		
		IndexEnabled = true;
		EditEnabled = true;
		ContentTypeEnabled = true;
		CheckInRequired = false;
	}
	
	// Returns the content type if found else null
	public SharepointContentType getContentType( String ID ) {
		// Compares IDs ignoring case and stops at the first match; a null or unknown ID leaves ct
		// null.
		SharepointContentType ct = null;
		
		for( int i = 0; i < ContentTypes.size() && ct == null; i++ ) {
			if( ContentTypes.get(i).ID.equalsIgnoreCase(ID) ) {
				ct = ContentTypes.get(i);
			}
		}
		return ct;
	}
	
	/**
	 * Matching ignores case, e.g. "datetime" gives DATETIME; null, empty and any unlisted name
	 * such as "Lookup" or "User" give NONE, so LOOKUP, USER and GRAYED never come from here.
	 */
	public static COLUMN_TYPE getColumnType( String colType ) {
		COLUMN_TYPE	columnType = COLUMN_TYPE.NONE;
		if( colType != null && !colType.isEmpty() ) {
			if (colType.equalsIgnoreCase("Text")) {
				columnType = COLUMN_TYPE.TEXT;
			}
			else if (colType.equalsIgnoreCase("Note")) {
				columnType = COLUMN_TYPE.NOTE;
			}
			else if (colType.equalsIgnoreCase("Number")) {
				columnType = COLUMN_TYPE.NUMBER;
			}
			else if (colType.equalsIgnoreCase("Choice")) {
				columnType = COLUMN_TYPE.CHOICE;
			}
			else if (colType.equalsIgnoreCase("MultiChoice")) {
				columnType = COLUMN_TYPE.MULTICHOICE;
			}
			else if (colType.equalsIgnoreCase("Currency")) {
				columnType = COLUMN_TYPE.CURRENCY;
			}
			else if (colType.equalsIgnoreCase("DateTime")) {
				columnType = COLUMN_TYPE.DATETIME;
			}
			else if (colType.equalsIgnoreCase("Boolean")) {
				columnType = COLUMN_TYPE.BOOLEAN;
			}
			else if (colType.equalsIgnoreCase("URL")) {
				columnType = COLUMN_TYPE.URL;
			}
		}
		return columnType;
	}
	
	// finds the column
	// will stop when it finds it
	public SharepointColumn getColumn( String id ) {

		// Types are searched in list order and columns in order within each, so an ID present in
		// several types returns the copy from the earliest type; both loops stop once found is
		// set.
		boolean found = false;
		SharepointColumn col = null;
		
		for( Iterator<SharepointContentType> i = ContentTypes.iterator(); !found && i.hasNext(); ) {
			SharepointContentType t = i.next();
			
			for( Iterator<SharepointColumn> j = t.columns.iterator(); !found && j.hasNext(); ) {
				SharepointColumn s = j.next();
				
				if( s.ID.equalsIgnoreCase(id) ) {
					col = s;
					found = true;
				}
			}
		}
		return( col );
	}
	
	/**
	 * Inner class so its constructors can hand the enclosing JobDescription to the handler's
	 * currentJob.
	 */
	public class JobListParser extends JobDescriptionSAXHandler {
								
		public JobListParser() {
			super();
			currentJob = JobDescription.this;
		}
		
		/**
		 * Used by getContentTypesColumns, one parser per content type, with
		 * onlyGetColumnInformation set.
		 */
		public JobListParser( SharepointContentType contentType ) {
			super();
			currentJob = JobDescription.this;
			currentContentType = contentType;
			onlyGetColumnInformation = true;
		}
	}
	
	public void writeToOutputStream( OutputStream out ) throws Exception {
		try {
	    	String				output;
			
	    	// Write the header
			output = "<kia:row ";
			// Only non-null fields become attributes, each escaped through
			// Util.convertToAmpersandSafety; the row tag stays open for the content types written
			// next.
			if( Name != null)				output += "ows_LinkTitle=\"" + Util.convertToAmpersandSafety(Name) + "\" ";
			if( ContentType != null)		output += "ows_KodakDocContentTypeId=\"" + Util.convertToAmpersandSafety(ContentType) + "\" ";
			if( ID != null)					output += "ows_ID=\"" + Util.convertToAmpersandSafety(ID) + "\" ";
			if( Library != null)			output += "ows_KodakDocumentLibraryGuid=\"" + Util.convertToAmpersandSafety(Library) + "\" ";
			if( ScannerSettings != null)	output += "ows_KodakScannerSettings=\"" + Util.convertToAmpersandSafety(ScannerSettings) + "\" ";
			if( Title != null)				output += "ows_Title=\"" + Util.convertToAmpersandSafety(Title) + "\" ";
			if( UniqueID != null)			output += "ows_UniqueId=\"" + Util.convertToAmpersandSafety(UniqueID) + "\" ";
			if( WorkOrder1 != null)			output += "ows_KodakWorkOrder1=\"" + Util.convertToAmpersandSafety(WorkOrder1) + "\" ";
			if( WorkOrder2 != null)			output += "ows_KodakWorkOrder2=\"" + Util.convertToAmpersandSafety(WorkOrder2) + "\" ";
			output += ">";
		
			out.write(output.getBytes(Charset.forName("UTF-8")));
			
	    	// ContentTypes
			int	count = 0;
			// Indexes are collected and removed after the loop because removing from ContentTypes
			// while its iterator is live would break the iteration.
			Vector<Integer>	badContent = new Vector<Integer>();
			
			for( Iterator<SharepointContentType> t = ContentTypes.iterator(); t.hasNext();) {
				SharepointContentType	ct = t.next();

				if( !ct.columns.isEmpty() ) {
					output = "<kia:contentType Name=\"" + Util.convertToAmpersandSafety(ct.Name) + "\" ID=\"" + ct.ID + "\" >";
			    	out.write(output.getBytes(Charset.forName("UTF-8")));
			    	
					// Columns
			    	Iterator<SharepointColumn>	colIterator = ct.columns.iterator();
			    	while( colIterator.hasNext() ) {
			    		SharepointColumn	col = colIterator.next();
			    		
			    		// Each optional part starts by closing the previous value's quote and the
			    		// final part closes the last one, e.g. Min "1" and Max "9" give
			    		// Type="NUMBER" Min="1" Max="9" >; Type is the enum name.
			    		output = "<kia:Field Name=\"" + Util.convertToAmpersandSafety(col.Name) + "\" DisplayName=\"" + Util.convertToAmpersandSafety(col.DisplayName) + "\" ID=\"" + col.ID + "\" Type=\"" + col.type;
			    		if( col.Min != null && !col.Min.isEmpty() ) output += "\" Min=\"" + col.Min;
			    		if( col.Max != null && !col.Max.isEmpty() ) output += "\" Max=\"" + col.Max;
			    		// The unset -1 is not written.
			    		if( col.Decimals >= 0 )						output += "\" Decimals=\"" + col.Decimals;
			    		if( col.Default != null && !col.Default.isEmpty() )	output += "\" Default=\"" + Util.convertToAmpersandSafety(col.Default);
			    		if( col.Format != null && !col.Format.isEmpty() ) output += "\" Format=\"" + col.Format;
			    		if( col.Required )							output += "\" Required=\"TRUE";
			    		output += "\" >";
			    		out.write(output.getBytes(Charset.forName("UTF-8")));
			    		
			    		// Column value options
			    		Iterator<String>	colVals = col.valuesAllowed.iterator();
			    		while( colVals.hasNext() ) {
			    			// Each allowed value becomes one kia:value child of the field.
			    			output = "<kia:value>" + Util.convertToAmpersandSafety(colVals.next()) + "</kia:value>";
			    			out.write(output.getBytes(Charset.forName("UTF-8")));
			    		}
			    		
			    		output = "</kia:Field>";
				    	out.write(output.getBytes(Charset.forName("UTF-8")));
			    	}
	    	
			    	// Close off the Content Type
			    	output = "</kia:contentType>";
			    	out.write(output.getBytes(Charset.forName("UTF-8")));
				}
				else {
					badContent.add(Integer.valueOf(count));
				}
				count++;
			}
	    	
			// remove the bad ones, by index, last first so earlier indexes stay valid
	    	for( int instance = badContent.size() - 1; instance >= 0; instance-- ) {
	    		ContentTypes.remove(badContent.get(instance).intValue());
	    	}
	    	
	    	// Write the footer
	    	output = "</kia:row>";
	    	out.write(output.getBytes(Charset.forName("UTF-8")));
		}
		catch( Throwable t ) {
			// Any Throwable, including a stream write failure, is logged and rethrown as a plain
			// Exception carrying only its message; output already written is not undone.
			String	message = "JobDescription: Writing ERROR THROWN " + t.getMessage();
			Log.e(TAG, message);
			throw new Exception(message);
		}
	}
	
	public boolean getContentTypes() {
		// replace parameters
		String param[] = new String[2];
		// param[0] supplies the %1% listName in the template.
		param[0] = Library;
		param[1] = "";
		String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+	"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+	"<soap:Body>"
				+	"<GetListContentTypes xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
				+	"<listName>%1%</listName>"
				+	"<contentTypeId />"
				+	"</GetListContentTypes>"
				+	"</soap:Body>"
				+	"</soap:Envelope>",
				param);
		HttpHelper h = new HttpHelper();
    	try {
    		// ask for the list's content types and parse them into this job
    		HttpHelper.SAXParserHttpCallBack	jlc = new HttpHelper.SAXParserHttpCallBack();
    		// The no-argument parser is bound to this job rather than to one content type.
    		jlc.setParserHandler(new JobListParser());
    		// True only when the post returns null, which the code treats as success; an exception
    		// is logged and falls through to false.
    		return( h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetListContentTypes", jlc) == null );
    	}
		catch( Exception e ) {
			Log.e(TAG, "JobListListCallBack:" + e.getMessage() );
		}
				
		return( false );		
    }
	
	// For each of the Content Types in the list, make a GetListContentType call to get the fields from that Content Type.
	public boolean getContentTypesColumns() {
	    
		try {
			boolean everythingOK = true;
			
			// abortingRequest is checked before each request, so a set flag stops the loop between
			// posts.
			for( Iterator<SharepointContentType> i = ContentTypes.iterator(); !abortingRequest && i.hasNext(); ) {
				SharepointContentType	contentType = i.next();

	    		// replace parameters
				String param[] = new String[2];
				param[0] = Library;
				// This template uses both %1% and %2%: the list and this type's ID.
				param[1] = contentType.ID;
				
				String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+	"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
						+	"<soap:Body>"
						+	"<GetListContentType xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
						+	"<listName>%1%</listName>"
						+	"<contentTypeId>%2%</contentTypeId>"
						+	"</GetListContentType>"
						+	"</soap:Body>"
						+	"</soap:Envelope>",
						param);
	
				HttpHelper h = new HttpHelper();
    			HttpHelper.SAXParserHttpCallBack	jlc = new HttpHelper.SAXParserHttpCallBack();
    			jlc.setParserHandler(new JobListParser( contentType ));
    			// A failed post, like an exception, makes this method return false.
    			if( h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetListContentType", jlc) != null )
    				everythingOK = false;
    			
			}
			
			return everythingOK;
		}
		catch( Exception e1 ) {
			String	message = "Error getting Content Types: " + e1.getMessage() + " : " + Util.printStackTrace(e1);
			Log.e(TAG, message);
			// Setting the shared flag stops the loop of any later call to this method on any
			// instance.
			abortingRequest = true;
			return false;
		}
	}
	
    /**
     * Returns null for a null or empty value; otherwise a Pair of the value to keep and an error
     * message or null. TEXT is handled here, NUMBER, CURRENCY and URL are delegated, and every
     * other type passes through unchanged.
     */
    static public Pair<String, String> validateColumn( SharepointColumn col, String val, boolean isFinal, Context context )
    {
    	Pair<String, String> retval = null;
    	
		// empty values have nothing to validate
		if( val != null && !val.isEmpty() ) {
	        if( col.type == COLUMN_TYPE.TEXT ) {
	        	String good;
	        	String error = null;
	        	
	        	if( col.Max != null ) {
	        		// Max is a character limit here, e.g. Max "5" and "abcdefg" give "abcde" with
	        		// the max-characters message, its {0} replaced by 5.
	        		int max_length = Integer.parseInt(col.Max);
	        		if( val.length() > max_length ) {
	        			good = val.substring(0, max_length); // truncate
	        			error = context.getString(R.string.error_max_characters);
	        			error = error.replace("{0}", "" + max_length);
	        		}
	        		else {
	        			good = val;
	        		}
	        	}
	        	else {
	        		good = val;
	        	}

				// strip off any return characters
	        	if( good.contains("\n") ) {
	        		// Newlines are removed after truncation, so the result can end up shorter than
	        		// Max.
	        		good = good.replace("\n", "");
	        	}
	        	
	        	retval = new Pair<String, String>(good, error);
	        }
	        else if( col.type == COLUMN_TYPE.NUMBER || col.type == COLUMN_TYPE.CURRENCY ) {
	        	retval = validateNumberColumn( col, val, isFinal, context );
	        }
	        else if (col.type == COLUMN_TYPE.URL) {
	        	retval = validateUrlColumn( col, val, isFinal, context );
	        }		        
	        else {
	        	retval = new Pair<String, String>(val, null);
	        }		        
		}
		return( retval );
    }
    
	static private Pair<String, String> validateNumberColumn( SharepointColumn col, String val, boolean isFinal, Context context )
    {
    	Pair<String, String> retval = null;
    	
    	if( val != null && !val.isEmpty() ) {
    		String error = null;
    		// Value and bounds are all parsed as doubles; a missing bound becomes the widest
    		// finite double, so that side never triggers.
    		double d = Double.parseDouble(val.trim());
    		double max;
    		double min;
    		
    		if( col.Max == null ) {
    			max = Double.MAX_VALUE;
    		}
    		else {
    			max = Double.parseDouble(col.Max);
    		}
    		if( col.Min == null ) {
    			min = -Double.MAX_VALUE;
    		}
    		else {
    			min = Double.parseDouble(col.Min);
    		}
    		
    		if( d < min ) {
    			// While typing, a positive value under a positive min is kept if ten times it
    			// still fits under max: with min 10 and max 500, "5" is kept since 50 <= 500, but
    			// on the final check it becomes 10 with the range message filled from min and max.
    			if( min > 0 && d > 0 && d * 10 <= max && !isFinal ) {
    				// OK
    			}
    			else {
    				d = min;
    				error = context.getString(R.string.error_value_out_of_range);
    				error = Util.stringMultiReplace( error, new String[] { ("" + min), ("" + max) } );
    			}
    		}
    		else if( d > max ) {
    			// Mirror case for negative ranges: with max -10 and min -500, "-5" is kept while
    			// typing because -50 >= -500.
    			if( max < 0 && d < 0 && d * 10 >= min && !isFinal ) {
    				// OK
    			}
    			else {
    				d = max;
    				error = context.getString(R.string.error_value_out_of_range);
    				error = Util.stringMultiReplace( error, new String[] { ("" + min), ("" + max) } );
    			}
    		}
    		else if( col.Decimals >= 0 ) {	// check that we've got the max number of decimals
    										// Decimals for Currency runs differently
    			double	fraction = d % 1;
    			// The fraction is cut to the allowed places, not rounded: 12.345 with Decimals 2
    			// gives tens 100, fraction 34.5 after the 1e9 rounding, whole part 34, so d
    			// becomes 12 + 0.34 = 12.34.
    			d -= fraction;
    			double 	tens = 1;
    			
    			int decimalsAllowed = col.Decimals;
    			// For CURRENCY, Decimals 0 is treated as five places.
    			if( decimalsAllowed == 0 && col.type == COLUMN_TYPE.CURRENCY ) {
    				decimalsAllowed = 5;
    			}
    			
    			for( int i = 0; i < decimalsAllowed; i++ ) {
    				tens *= 10;
    			}
    			
    			fraction = Math.round(fraction * tens * 1e9) / 1e9;	// drops the binary error, so 12.34 is not cut to 12.33
    			double decpart = fraction % 1;
    			decpart = (fraction - decpart) / tens;
    			d = d + decpart;
    		}
    		
    		// did the double value come out different?
    		String good = val;
    		// When the adjusted double differs from the typed one, its string form replaces the
    		// text, e.g. "12.345" comes back as "12.34" and an out-of-range "5" with min 10 as
    		// "10.0".
    		if( Double.parseDouble(val) != d ) {
    			// ok, but was the value really small and did it actually merely come out to zero-equivalent
    			// and is that OK here?
    			if( Math.abs(d) < 1e-100 && Double.parseDouble(val) == 0 ) {
    				// keep the original string because it's zero anyway and OK
    			}
    			else {
    				// use the cooked double form
    				good = "" + d;
    			}
    		}

    		retval = new Pair<String, String>(good, error);
    	}
    	
    	return( retval );
    }
    
    static private Pair<String, String> validateUrlColumn( SharepointColumn col, String val, boolean isFinal, Context context )
    {
    	String good = null;
    	Pair<String, String> retval = null;
    	
    	// Nothing is checked until isFinal; until then the value comes back unchanged with no
    	// error.
    	if( val == null || val.isEmpty() || !isFinal ) {
    		retval = new Pair<String, String>(val, null);
    	}
    	else {
    		int pos = val.indexOf(", ");
    		if( pos < 0 ) {
    			if( checkUrlforColumn( val )) {
    				good = val;
    			}
    		}
    		else {
    			if( pos > 0 ) {
    				if( checkUrlforColumn( val.split(", ")[0])) {
    					good = val;
    				}
    			}
    		}
    		retval = new Pair<String, String>(good, null);
    	}
    	
    	return( retval );
    }

    static private boolean checkUrlforColumn( String surl ) {
    	boolean	ret = false;
    	
		try {
			new java.net.URL(surl);
			// Uri.parse does not reject malformed text, so the comparison below is what rejects
			// text it would rewrite.
			Uri uri = Uri.parse(surl);
			// Accepted only when the text is a URL with a known protocol and Uri.parse gives back
			// the same text, ignoring case; anything thrown counts as invalid.
			if (uri.toString().equalsIgnoreCase(surl)) ret = true;
		} 
		catch (Throwable t) { }
    	
		return ret;
    }
    
}
