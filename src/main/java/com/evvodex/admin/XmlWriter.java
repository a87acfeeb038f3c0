package com.evvodex.admin;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Simple XML writer that proxies for a content handler.
 * This is a convenience class that makes it easier to write
 * XML events.
 */
class XmlWriter extends XMLFilterImpl
{
	/**
	 * One shared instance is passed for every element; handlers must not modify it.
	 */
	protected final static Attributes EMPTY_ATTRIBUTES = new AttributesImpl();
	
	public XmlWriter()
	{
		super();
	}
	
	/**
	 * Create a new XML writer.
	 * @param parent The parent reader.
	 */
	public XmlWriter(XMLReader parent)
	{
		super(parent);
	}
	
	/**
	 * Simplified method to open an element and add it to the XML pipe.
	 * @param uri The element's Namespace URI (or empty string).
	 * @param localName The element's local (unprefixed) name (required).
	 */
	public void openElement(String uri, String localName)
		throws SAXException
	{
		// The qualified name is always passed as "", so handlers that need qName get an empty
		// string.
		startElement(uri, localName, "", EMPTY_ATTRIBUTES);
	}
	
	/**
	 * Simplified method to open an element with no Namespace URI
	 * and add it to the XML pipe.
	 * @param localName The element's local (unprefixed) name (required).
	 */
	public void openElement(String localName)
		throws SAXException
	{
		startElement("", localName, "", EMPTY_ATTRIBUTES);
	}
	
	// Simplified method to close an element and add it to the XML pipe.
	public void closeElement(String uri, String localName)
		throws SAXException
	{
		endElement(uri, localName, "");
	}
	
	// Simplified method to close an element with no Namespace URI
	// and add it to the XML pipe.
	public void closeElement(String localName)
		throws SAXException
	{
		endElement("", localName, "");
	}
	
	/**
	 * Emits start and end with nothing between, giving an empty element that may have attributes.
	 */
	public void writeElement(String uri, String localName,
		String qName, Attributes attrs)
		throws SAXException
	{
		startElement(uri, localName, qName, attrs);
		endElement(uri, localName, qName);
	}
	
	public void writeEmptyElement(String uri, String localName)
		throws SAXException
	{
		writeElement(uri, localName, "", EMPTY_ATTRIBUTES);
	}
	
	public void writeEmptyElement(String localName)
		throws SAXException
	{
		writeElement("", localName, "", EMPTY_ATTRIBUTES);
	}
	
	public void writeElementWithText(String uri, String localName,
		String qName, Attributes attrs, String content)
		throws SAXException
	{
		startElement(uri, localName, qName, attrs);
		writeCharacters(content);
		endElement(uri, localName, qName);
	}

	public void writeElementWithText(String uri, String localName,
		String content)
		throws SAXException
	{
		writeElementWithText(uri, localName, "", EMPTY_ATTRIBUTES, content);
	}
	
	public void writeElementWithText(String localName, String content)
		throws SAXException
	{
		writeElementWithText("", localName, "", EMPTY_ATTRIBUTES, content);
	}
	
	/**
	 * content must be non-null.
	 */
	public void writeCharacters(String content)
		throws SAXException
	{
		char[] chars = content.toCharArray();
		this.characters(chars, 0, chars.length);
	}
}
