/*
 * Parses the XML data file into users, lists and libraries, each with content types, fields and
 * items, held as mutable public objects. The constructor walks the root element's children in
 * order, so documentFields must come before any library content type that copies them, and each
 * library's Folder content type takes the first of them. A plain list gets one Item content type
 * built from its ID, and items read from the file take the first content type's ID and are
 * numbered from 1 by SpList.add. Field and web IDs are name-based UUIDs, so they stay the same
 * from run to run.
 */
package com.vallenor.stubs.site;

/*
 * Stand-in for the SharePoint site and the licence service, which can't be had here: the site's
 * state (users, lists, document libraries with their content types, fields and items), read from
 * the plain data file (stubs/site-data.xml) and then held and changed in memory only.
 */

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SiteData {
	public static class User {
		public String name, password, domain;
	}

	/** A column: its SharePoint attributes (Name, Type, ...), default and allowed values. */
	public static class Field {
		public final Map<String, String> attributes = new LinkedHashMap<>();
		public String defaultValue;
		public final List<String> choices = new ArrayList<>();

		public String name() {
			return attributes.get("Name");
		}
	}

	public static class ContentType {
		public String name, id;
		public final List<Field> fields = new ArrayList<>();

		public Field field(String name) {
			for (Field f : fields)
				if (f.name().equals(name))
					return f;
			return null;
		}
	}

	/** A list item, or a document of a library (then fileRef and content are set). */
	public static class Item {
		public int id;
		public String uniqueId = "{" + UUID.randomUUID() + "}";
		public final Map<String, String> fields = new LinkedHashMap<>();
		public String fileRef;
		public byte[] content;
		public boolean checkedIn;
	}

	public static class SpList {
		public String title, id, rootFolder;
		public String writeSecurity = "1";
		public boolean library;
		public final List<ContentType> contentTypes = new ArrayList<>();
		public final Map<Integer, Item> items = new LinkedHashMap<>();
		int nextId = 1;

		public ContentType contentType(String id) {
			for (ContentType ct : contentTypes)
				if (ct.id.equalsIgnoreCase(id))
					return ct;
			return null;
		}

		public Item add(Item item) {
			item.id = nextId++;
			items.put(item.id, item);
			return item;
		}

		/** The document at a server-relative URL, or null. */
		public Item document(String fileRef) {
			for (Item i : items.values())
				if (fileRef.equalsIgnoreCase(i.fileRef))
					return i;
			return null;
		}
	}

	public String sitePath = "";
	public final String webId;
	public final List<User> users = new ArrayList<>();
	public final List<SpList> lists = new ArrayList<>();

	/** Reads the data file; "{self}" in a field value becomes selfUrl. */
	public SiteData(File file, String selfUrl) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setCoalescing(true);
		Element site = f.newDocumentBuilder().parse(file).getDocumentElement();
		sitePath = site.getAttribute("path");
		webId = guid("web:" + sitePath);
		List<Field> documentFields = new ArrayList<>();
		for (Element e : children(site)) {
			switch (e.getTagName()) {
			case "user":
				User u = new User();
				u.name = e.getAttribute("name");
				u.password = e.getAttribute("password");
				u.domain = e.getAttribute("domain");
				users.add(u);
				break;
			case "documentFields":
				for (Element fe : children(e))
					documentFields.add(field(fe));
				break;
			case "list":
			case "library":
				SpList l = new SpList();
				l.library = e.getTagName().equals("library");
				l.title = e.getAttribute("title");
				l.id = e.getAttribute("id");
				l.rootFolder = sitePath + (l.library ? "/" + e.getAttribute("folder") : "/Lists/" + l.title);
				if (e.hasAttribute("WriteSecurity"))
					l.writeSecurity = e.getAttribute("WriteSecurity");
				if (!l.library) {
					ContentType ct = new ContentType();
					ct.name = "Item";
					ct.id = "0x0100" + l.id.replaceAll("[{}-]", "").toUpperCase();
					l.contentTypes.add(ct);
				}
				for (Element c : children(e)) {
					if (c.getTagName().equals("item")) {
						Item item = new Item();
						NamedNodeMap a = c.getAttributes();
						for (int i = 0; i < a.getLength(); i++)
							item.fields.put(a.item(i).getNodeName(), a.item(i).getNodeValue().replace("{self}", selfUrl));
						for (Element v : children(c))
							item.fields.put(v.getTagName(), v.getTextContent().trim().replace("{self}", selfUrl));
						item.fields.put("ContentTypeId", l.contentTypes.get(0).id);
						l.add(item);
					} else if (c.getTagName().equals("contentType")) {
						ContentType ct = new ContentType();
						ct.name = c.getAttribute("name");
						ct.id = c.getAttribute("id");
						ct.fields.addAll(documentFields);
						for (Element fe : children(c))
							ct.fields.add(field(fe));
						l.contentTypes.add(ct);
					}
				}
				if (l.library) {
					// Every library also has the Folder content type.
					ContentType folder = new ContentType();
					folder.name = "Folder";
					folder.id = "0x012000" + l.id.replaceAll("[{}-]", "").toUpperCase();
					folder.fields.add(documentFields.get(0));
					l.contentTypes.add(folder);
				}
				lists.add(l);
				break;
			default:
				throw new IllegalArgumentException("Unknown element in " + file + ": " + e.getTagName());
			}
		}
	}

	/** The list whose title or ID (with or without braces) is given, or null. */
	public SpList list(String titleOrId) {
		String name = titleOrId.trim();
		for (SpList l : lists)
			if (l.title.equalsIgnoreCase(name) || l.id.equalsIgnoreCase(name) || l.id.equalsIgnoreCase("{" + name + "}"))
				return l;
		return null;
	}

	/** The library whose root folder holds the server-relative URL, or null. */
	public SpList libraryOf(String url) {
		for (SpList l : lists)
			if (l.library && url.regionMatches(true, 0, l.rootFolder + "/", 0, l.rootFolder.length() + 1))
				return l;
		return null;
	}

	private static Field field(Element e) {
		Field f = new Field();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			f.attributes.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		f.attributes.putIfAbsent("ID", guid("field:" + f.name()));
		f.attributes.putIfAbsent("StaticName", f.name());
		for (Element c : children(e)) {
			if (c.getTagName().equals("Default"))
				f.defaultValue = c.getTextContent();
			else if (c.getTagName().equals("CHOICE"))
				f.choices.add(c.getTextContent());
		}
		return f;
	}

	static String guid(String seed) {
		return "{" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)) + "}";
	}

	static List<Element> children(Node parent) {
		List<Element> r = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				r.add((Element) n);
		return r;
	}
}
