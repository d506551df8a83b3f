package com.vallenor.stubs.site;

/*
 * Stand-in for the SharePoint site and the licence service, which can't be had here: the answers
 * to the requests the app makes once NTLM has let them through, built from the site held in
 * memory (SiteData) and from the request, in the SOAP shapes of SharePoint's web services:
 * Lists.asmx GetListItems, GetList, GetListContentTypes, GetListContentType, UpdateListItems and
 * CheckInFile; SiteData.asmx GetURLSegments; a PUT of a file into a library's folder; and the
 * licence service's RequestMobileLicense (at /KIALicenseService and at the site's
 * /_vti_bin/KiaLicProxy/KiaLicProxy.svc proxy), which grants no licence, ever.
 */

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class SharePointService {
	static final String SP_NS = "http://schemas.microsoft.com/sharepoint/soap/";

	static class Response {
		final int status;
		final String contentType;
		final String body;

		Response(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	/** A SharePoint SoapServerException: a fault with its code and text. */
	static class SoapError extends Exception {
		final String code;

		SoapError(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	private final SiteData site;

	SharePointService(SiteData site) {
		this.site = site;
	}

	/**
	 * @param base scheme and host of the request, e.g. http://127.0.0.1:8080
	 */
	Response handle(String method, String path, String soapAction, byte[] body, String base) {
		String p = path.startsWith(site.sitePath + "/") ? path.substring(site.sitePath.length()) : path;
		try {
			if (method.equals("PUT"))
				return put(path, body);
			// Only PUT and POST are answered, so a GET of a stored document gets 404 here, whereas
			// SharePoint serves the file's content.
			if (!method.equals("POST"))
				return new Response(404, null, "");
			if (p.equalsIgnoreCase("/KIALicenseService") || p.equalsIgnoreCase("/_vti_bin/KiaLicProxy/KiaLicProxy.svc"))
				return licence(request(body, soapAction));
			Element req;
			if (p.equalsIgnoreCase("/_vti_bin/Lists.asmx") || p.equalsIgnoreCase("/_vti_bin/SiteData.asmx"))
				req = request(body, soapAction);
			else
				return new Response(404, null, "");
			String name = req.getLocalName();
			String result;
			if (p.equalsIgnoreCase("/_vti_bin/SiteData.asmx") && name.equals("GetURLSegments"))
				return ok(name, getUrlSegments(text(req, "strURL")), false);
			else if (p.equalsIgnoreCase("/_vti_bin/SiteData.asmx"))
				throw new SoapError("0x80004005", "Server did not recognize the value of HTTP Header SOAPAction: " + soapAction + ".");
			else if (name.equals("GetListItems"))
				result = getListItems(list(req), req);
			else if (name.equals("GetList"))
				result = getList(list(req));
			else if (name.equals("GetListContentTypes"))
				result = getListContentTypes(list(req), text(req, "contentTypeId"), base);
			else if (name.equals("GetListContentType"))
				result = getListContentType(list(req), text(req, "contentTypeId"));
			else if (name.equals("UpdateListItems"))
				result = updateListItems(list(req), req);
			else if (name.equals("CheckInFile"))
				result = checkInFile(text(req, "pageUrl"), text(req, "comment"));
			else
				throw new SoapError("0x80004005", "Server did not recognize the value of HTTP Header SOAPAction: " + soapAction + ".");
			return ok(name, result, true);
		} catch (SoapError e) {
			return new Response(500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
					+ "<faultstring>Exception of type 'Microsoft.SharePoint.SoapServer.SoapServerException' was thrown.</faultstring>"
					+ "<detail><errorstring xmlns=\"" + SP_NS + "\">" + esc(e.getMessage()) + "</errorstring>"
					+ "<errorcode xmlns=\"" + SP_NS + "\">" + e.code + "</errorcode></detail></soap:Fault>"));
		}
	}

	/** The method element in the envelope's Body; the SOAPAction header must name it. */
	private static Element request(byte[] body, String soapAction) throws SoapError {
		Element method = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element b = first(env, "Body");
			method = b == null ? null : SiteData.children(b).stream().findFirst().orElse(null);
		} catch (Exception e) {
			throw new SoapError("0x80004005", "Invalid SOAP request: " + e.getMessage());
		}
		String action = soapAction == null ? "" : soapAction.replace("\"", "");
		if (method == null || !action.endsWith("/" + method.getLocalName()))
			throw new SoapError("0x80004005", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
		return method;
	}

	private Response ok(String method, String result, boolean wrap) {
		String inner = wrap ? "<" + method + "Result>" + result + "</" + method + "Result>" : result;
		return new Response(200, "text/xml; charset=utf-8",
				envelope("<" + method + "Response xmlns=\"" + SP_NS + "\">" + inner + "</" + method + "Response>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private SiteData.SpList list(Element req) throws SoapError {
		String name = text(req, "listName");
		SiteData.SpList l = name == null ? null : site.list(name);
		if (l == null)
			throw new SoapError("0x82000006", "List does not exist.\n\nThe page you selected contains a list that does not exist."
					+ "  It may have been deleted by another user.");
		return l;
	}

	/** Rows whose query field is greater than the Gt value (if any), by ID, at most rowLimit. */
	private String getListItems(SiteData.SpList l, Element req) {
		int rowLimit = 100;
		String limit = text(req, "rowLimit");
		if (limit != null && !limit.trim().isEmpty())
			rowLimit = Integer.parseInt(limit.trim());
		// Only the first Gt in the query is applied; any other CAML, such as Eq, And, OrderBy,
		// ViewFields or queryOptions, is ignored, whereas SharePoint evaluates the whole query.
		Element gt = first(req, "Gt");
		String gtField = null, gtValue = null;
		if (gt != null && first(gt, "FieldRef") != null) {
			gtField = first(gt, "FieldRef").getAttribute("Name");
			gtValue = text(gt, "Value");
		}
		List<SiteData.Item> rows = new ArrayList<>();
		for (SiteData.Item i : l.items.values())
			if (gtField == null || greater(gtField.equals("ID") ? "" + i.id : i.fields.get(gtField), gtValue))
				rows.add(i);
		StringBuilder sb = new StringBuilder("<listitems xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\""
				+ " xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:rs=\"urn:schemas-microsoft-com:rowset\""
				+ " xmlns:z=\"#RowsetSchema\">");
		// Paging is only announced: a ListItemCollectionPositionNext sent back in queryOptions is
		// never read, so a later call returns the same first rows, where SharePoint continues
		// after the given position.
		List<SiteData.Item> page = rows.subList(0, Math.min(rowLimit, rows.size()));
		sb.append("<rs:data ItemCount=\"").append(page.size()).append('"');
		if (page.size() < rows.size())
			sb.append(" ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=").append(page.get(page.size() - 1).id).append('"');
		sb.append('>');
		for (SiteData.Item i : page)
			sb.append(row(l, i));
		return sb.append("</rs:data></listitems>").toString();
	}

	/**
	 * The Value element's Type attribute is ignored: values that both parse as numbers compare
	 * numerically and all others as strings, where SharePoint compares by the declared type.
	 */
	private static boolean greater(String value, String than) {
		if (value == null || than == null)
			return false;
		try {
			return Double.parseDouble(value) > Double.parseDouble(than);
		} catch (NumberFormatException e) {
			return value.compareTo(than) > 0;
		}
	}

	/** A z:row with an ows_ attribute per non-empty field, as SharePoint leaves empty ones out. */
	private String row(SiteData.SpList l, SiteData.Item i) {
		// Only ID, the stored non-empty fields, FileRef, FileLeafRef, LinkTitle and UniqueId are
		// emitted; system columns SharePoint returns, such as Created, Modified or Author, never
		// appear.
		Map<String, String> a = new LinkedHashMap<>();
		a.put("ID", "" + i.id);
		for (Map.Entry<String, String> f : i.fields.entrySet())
			if (f.getValue() != null && !f.getValue().isEmpty())
				a.put(f.getKey(), f.getValue());
		if (l.library) {
			a.put("FileRef", i.id + ";#" + i.fileRef.substring(1));
			a.put("FileLeafRef", i.id + ";#" + i.fileRef.substring(i.fileRef.lastIndexOf('/') + 1));
		} else if (a.containsKey("Title"))
			a.put("LinkTitle", a.get("Title"));
		a.put("UniqueId", i.id + ";#" + i.uniqueId);
		StringBuilder sb = new StringBuilder("<z:row");
		for (Map.Entry<String, String> e : a.entrySet())
			sb.append(" ows_").append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		return sb.append(" />").toString();
	}

	private String getList(SiteData.SpList l) {
		StringBuilder sb = new StringBuilder("<List");
		attr(sb, "DocTemplateUrl", l.library ? l.rootFolder + "/Forms/template.dotx" : "");
		attr(sb, "DefaultViewUrl", l.rootFolder + (l.library ? "/Forms" : "") + "/AllItems.aspx");
		attr(sb, "ID", l.id);
		attr(sb, "Title", l.title);
		attr(sb, "Description", "");
		attr(sb, "Name", l.id);
		attr(sb, "BaseType", l.library ? "1" : "0");
		attr(sb, "ServerTemplate", l.library ? "101" : "100");
		attr(sb, "ItemCount", "" + l.items.size());
		attr(sb, "RootFolder", l.rootFolder);
		attr(sb, "ReadSecurity", "1");
		attr(sb, "WriteSecurity", l.writeSecurity);
		attr(sb, "WebFullUrl", site.sitePath);
		attr(sb, "WebId", site.webId);
		sb.append("><Fields>");
		List<String> done = new ArrayList<>();
		for (SiteData.ContentType ct : l.contentTypes)
			for (SiteData.Field f : ct.fields)
				if (!done.contains(f.name())) {
					done.add(f.name());
					field(sb, f);
				}
		return sb.append("</Fields></List>").toString();
	}

	private String getListContentTypes(SiteData.SpList l, String bestMatch, String base) {
		StringBuilder sb = new StringBuilder("<ContentTypes ContentTypeOrder=\"");
		sb.append(l.contentTypes.get(0).id).append("\">");
		for (SiteData.ContentType ct : l.contentTypes) {
			sb.append("<ContentType");
			attr(sb, "Name", ct.name);
			attr(sb, "ID", ct.id);
			attr(sb, "Description", "");
			attr(sb, "Scope", base + l.rootFolder);
			attr(sb, "Version", "0");
			if (ct.id.equalsIgnoreCase(bestMatch) || (bestMatch == null || bestMatch.isEmpty()) && ct == l.contentTypes.get(0))
				attr(sb, "BestMatch", "TRUE");
			sb.append(" />");
		}
		return sb.append("</ContentTypes>").toString();
	}

	private String getListContentType(SiteData.SpList l, String id) throws SoapError {
		SiteData.ContentType ct = id == null ? null : l.contentType(id.trim());
		if (ct == null)
			throw new SoapError("0x80070057", "Value does not fall within the expected range.");
		StringBuilder sb = new StringBuilder("<ContentType");
		attr(sb, "ID", ct.id);
		attr(sb, "Name", ct.name);
		attr(sb, "Description", "");
		attr(sb, "Version", "0");
		sb.append("><Folder TargetName=\"Forms/").append(esc(ct.name)).append("\" /><Fields>");
		for (SiteData.Field f : ct.fields)
			field(sb, f);
		return sb.append("</Fields></ContentType>").toString();
	}

	private static void field(StringBuilder sb, SiteData.Field f) {
		sb.append("<Field");
		for (Map.Entry<String, String> a : f.attributes.entrySet())
			attr(sb, a.getKey(), a.getValue());
		sb.append('>');
		if (f.defaultValue != null)
			sb.append("<Default>").append(esc(f.defaultValue)).append("</Default>");
		if (!f.choices.isEmpty()) {
			sb.append("<CHOICES>");
			for (String c : f.choices)
				sb.append("<CHOICE>").append(esc(c)).append("</CHOICE>");
			sb.append("</CHOICES>");
		}
		sb.append("</Field>");
	}

	/**
	 * Each Method of the Batch: Update sets the item's fields (every one must be a column of the
	 * item's content type), Delete removes the item. A Result per Method with its ErrorCode.
	 */
	private String updateListItems(SiteData.SpList l, Element req) {
		StringBuilder sb = new StringBuilder("<Results>");
		// Every Method runs whatever the Batch's OnError attribute says, where SharePoint stops at
		// the first failing Method when OnError is Return.
		for (Element m : descendants(req, "Method")) {
			String cmd = m.getAttribute("Cmd");
			sb.append("<Result ID=\"").append(esc(m.getAttribute("ID") + "," + cmd)).append("\">");
			Map<String, String> values = new LinkedHashMap<>();
			for (Element f : SiteData.children(m))
				if (f.getLocalName().equals("Field"))
					values.put(f.getAttribute("Name"), f.getTextContent());
			SiteData.Item item = null;
			try {
				item = l.items.get(Integer.valueOf(values.getOrDefault("ID", "").trim()));
			} catch (NumberFormatException e) {
			}
			String error = null, code = null;
			// Cmd New, like Move, is answered as an invalid command here, while SharePoint's
			// UpdateListItems creates an item for New.
			if (item == null || !(cmd.equals("Update") || cmd.equals("Delete"))) {
				code = "0x81020016";
				error = item == null ? "Item does not exist. It may have been deleted by another user." : "Invalid command: " + cmd;
			} else if (cmd.equals("Delete")) {
				l.items.remove(item.id);
			} else {
				String ctId = values.getOrDefault("ContentTypeId", item.fields.get("ContentTypeId"));
				SiteData.ContentType ct = ctId == null ? null : l.contentType(ctId.trim());
				for (String name : values.keySet())
					if (!name.equals("ID") && !name.equals("FileRef") && !name.equals("ContentTypeId") && (ct == null || ct.field(name) == null)) {
						code = "0x81020014";
						error = "One or more field types are not installed properly. Go to the list settings page to delete these fields.";
					}
				if (code == null) {
					values.remove("ID");
					values.remove("FileRef");
					if (ct != null)
						values.put("ContentTypeId", ct.id);
					item.fields.putAll(values);
				}
			}
			sb.append("<ErrorCode>").append(code == null ? "0x00000000" : code).append("</ErrorCode>");
			if (error != null)
				sb.append("<ErrorText>").append(esc(error)).append("</ErrorText>");
			else if (cmd.equals("Update"))
				sb.append("<ID />").append(row(l, item).replace("<z:row", "<z:row xmlns:z=\"#RowsetSchema\""));
			sb.append("</Result>");
		}
		return sb.append("</Results>").toString();
	}

	/**
	 * The CheckinType argument is ignored, so minor, major and overwrite check-ins all just mark
	 * the item checked in; SharePoint's CheckInFile treats them differently.
	 */
	private String checkInFile(String pageUrl, String comment) throws SoapError {
		String path = serverPath(pageUrl);
		SiteData.SpList l = site.libraryOf(path);
		SiteData.Item item = l == null ? null : l.document(path);
		if (item == null)
			throw new SoapError("0x80070002", "File Not Found.");
		item.checkedIn = true;
		item.fields.put("_CheckinComment", comment == null ? "" : comment);
		return "true";
	}

	/** GetURLSegmentsResult and the out parameters: the web, list and item at the URL. */
	private String getUrlSegments(String url) {
		String path = url == null ? "" : serverPath(url);
		SiteData.SpList l = site.libraryOf(path);
		SiteData.Item item = l == null ? null : l.document(path);
		if (item == null)
			return "<GetURLSegmentsResult>false</GetURLSegmentsResult>";
		return "<GetURLSegmentsResult>true</GetURLSegmentsResult><strWebID>" + site.webId + "</strWebID>"
				+ "<strListID>" + l.id + "</strListID><strItemID>" + item.id + "</strItemID>";
	}

	/** A PUT into a library's folder stores the file as a (checked-out) document item. */
	private Response put(String path, byte[] body) {
		SiteData.SpList l = site.libraryOf(path);
		if (l == null || path.endsWith("/"))
			return new Response(409, null, "");
		if (!l.writeSecurity.equals("1") && !l.writeSecurity.equals("2"))
			return new Response(403, null, "");
		SiteData.Item item = l.document(path);
		boolean created = item == null;
		if (created) {
			item = new SiteData.Item();
			item.fileRef = path;
			item.fields.put("ContentTypeId", l.contentTypes.get(0).id);
			l.add(item);
		}
		item.content = body;
		item.checkedIn = false;
		return new Response(created ? 201 : 200, null, "");
	}

	/** The licence service: RequestMobileLicense is answered, and no licence is ever granted. */
	private static Response licence(Element req) throws SoapError {
		if (!req.getLocalName().equals("RequestMobileLicense") || text(req, "clid") == null)
			throw new SoapError("0x80004005", "The message with Action '' cannot be processed at the receiver.");
		return new Response(200, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<RequestMobileLicenseResponse xmlns=\"http://tempuri.org/\"><RequestMobileLicenseResult>"
				+ "<gotLicense>false</gotLicense></RequestMobileLicenseResult></RequestMobileLicenseResponse></s:Body></s:Envelope>");
	}

	private static String serverPath(String url) {
		try {
			return new URI(url.trim()).getPath();
		} catch (Exception e) {
			return url.trim().replaceFirst("^[a-zA-Z]+://[^/]*", "");
		}
	}

	private static Element first(Element parent, String localName) {
		List<Element> d = descendants(parent, localName);
		return d.isEmpty() ? null : d.get(0);
	}

	private static List<Element> descendants(Element parent, String localName) {
		List<Element> r = new ArrayList<>();
		for (Element e : SiteData.children(parent)) {
			if (localName.equals(e.getLocalName()))
				r.add(e);
			r.addAll(descendants(e, localName));
		}
		return r;
	}

	private static String text(Element parent, String localName) {
		Element e = first(parent, localName);
		return e == null ? null : e.getTextContent();
	}

	private static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
