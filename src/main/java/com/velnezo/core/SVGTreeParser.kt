package com.velnezo.core

import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

// Builds an ``SVGNode`` tree from SVG bytes for the importer.
//
// DOCTYPE / external entities are not expanded (``secure-processing`` on, external general /
// parameter entities and external DTD loading off), an external entity resolves to the empty
// string and never reaches the disk / network, and a malformed document throws rather than
// being half-read.
object SVGTreeParser {

    private class Handler : DefaultHandler() {
        val stack = ArrayList<SVGNode>()
        var root: SVGNode? = null

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // Namespace awareness is off, so qName keeps any prefix; "svg:rect" becomes "rect",
            // and a name without a colon stays as it is.
            val tag = qName.splitNonEmpty { it == ':' }.lastOrNull() ?: qName     // local name without prefix
            val attrs = LinkedHashMap<String, String>()
            for (i in 0 until attributes.length) {
                // Attribute keys keep their prefix, so "xlink:href" stays as "xlink:href";
                // document order is kept by the LinkedHashMap.
                attrs[attributes.getQName(i)] = attributes.getValue(i)
            }
            val node = SVGNode(tag, attrs)
            // Only the first element opened on an empty stack becomes root; every later element
            // hangs under the current top of the stack.
            stack.lastOrNull()?.children?.add(node) ?: run { if (root == null) root = node }
            stack.add(node)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Tolerates an end with nothing open instead of throwing.
            stack.removeLastOrNull()
        }

        // text is accumulated for <style> (CSS) only - never appended as a node.
        override fun characters(ch: CharArray, start: Int, length: Int) {
            val top = stack.lastOrNull()
            if (top != null && top.name == "style") {
                // A style node whose text is null collects nothing.
                top.text?.append(ch, start, length)
            }
        }

        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))                                   // never expand external entities

        override fun fatalError(e: SAXParseException) { throw e }           // a fatal error aborts the parse
    }

    private fun factory(): SAXParserFactory = SAXParserFactory.newInstance().apply {
        // With this off, SAX may leave localName empty, which is why startElement strips the
        // prefix from qName itself.
        isNamespaceAware = false
        isValidating = false
        // Each feature a parser does not support is skipped and keeps that parser's default.
        setFeatureQuietly(this, "http://javax.xml.XMLConstants/feature/secure-processing", true)
        setFeatureQuietly(this, "http://xml.org/sax/features/external-general-entities", false)
        setFeatureQuietly(this, "http://xml.org/sax/features/external-parameter-entities", false)
        setFeatureQuietly(this, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }

    fun parse(data: ByteArray): SVGNode {
        val handler = Handler()
        try {
            val reader = factory().newSAXParser().xmlReader
            reader.contentHandler = handler
            // The handler is also the resolver, so any external entity reads as "".
            reader.entityResolver = handler
            reader.errorHandler = handler
            reader.parse(InputSource(data.inputStream()))
        } catch (e: SAXParseException) {
            // The parser's own message plus a ``(line N)`` hint.
            val detail = (e.message ?: "no root element") +
                if (e.lineNumber > 0) " (line ${e.lineNumber})" else ""
            throw SVGImporter.ImportError.InvalidXML(detail)
        } catch (e: Exception) {
            // Parser setup and I/O failures become the same InvalidXML error.
            throw SVGImporter.ImportError.InvalidXML(e.message ?: "no root element")
        }
        return handler.root ?: throw SVGImporter.ImportError.InvalidXML("no root element")
    }

    private fun setFeatureQuietly(f: SAXParserFactory, name: String, on: Boolean) {
        try { f.setFeature(name, on) } catch (_: Exception) { /* unsupported feature - ignored */ }
    }
}
