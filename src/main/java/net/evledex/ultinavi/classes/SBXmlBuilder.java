/*
 * Accumulates indented XML text line by line in one buffer. Each typed add method formats a single
 * element and passes it to addLine, which prefixes depth*4 + prefixSpaces spaces and appends a
 * newline. Callers raise and lower depth themselves to nest elements. Multilingual values are
 * rendered by a second builder whose text is spliced into one parent line.
 */
package net.evledex.ultinavi.classes;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SBXmlBuilder {
    private StringBuilder sb = new StringBuilder();
    public int prefixSpaces = 0;
    public int depth = 0;
    
    public void clear()
    {
        depth = 0;
        // prefixSpaces is kept, so a cleared builder keeps its base indent.
        sb.setLength(0);
    }
    
    private String spacePad(int count)
    {
        String result = "";
        
        // Pads one space to width count, e.g. depth 2 with prefixSpaces 3 asks for 11 and gets 11
        // spaces; zero or negative gives an empty prefix.
        if (count > 0)
            result = String.format("%" + count + "s", " ");
        
        return result;
    }
    
    private String prefix()
    {
        return spacePad(depth * 4 + prefixSpaces);
    }
    
    public void addLine(String s) 
    {
        sb.append(String.format("%s%s\n", prefix(), s));
    }
    
    public void addString (String s, String elem)
    {
        addLine(String.format("<%s>%s</%s>", elem, XmlUtils.sanitizeForXML(s), elem));
    }
    
    public void addText (String s, String elem)
    {
        // Value is sanitized, then wrapped in CDATA so markup characters in it are not parsed.
        addLine(String.format("<%s><![CDATA[%s]]></%s>", elem, XmlUtils.sanitizeForXML(s), elem));
    }
    
    public void addMultilingualString (MultilingualString s, String elem)
    {
        SBXmlBuilder b = new SBXmlBuilder();
        // The child starts at this builder's current indent, one level deeper, so each translation
        // sits four spaces further in; each translation line ends in a newline, which leaves
        // </translate> at column zero.
        b.prefixSpaces = depth*4 + prefixSpaces;
        b.depth++;
        for(Map.Entry<String, String> lang : s.translations.entrySet()) {
            b.addText(lang.getValue(), lang.getKey());
        }
        b.depth--;
        String translations = b.toString();
        addLine(String.format("<%s><![CDATA[%s]]><translate>\n%s</translate></%s>", elem, XmlUtils.sanitizeForXML(s.getText()), translations, elem));
    }
    
    public void addDate (Date d, String elem)
    {
        addString(SbUtils.dateString(d, "yyyyMMddHHmmss"), elem);
    }

    public void addInteger (int i, String elem)
    {
        addString(String.format("%d", i), elem);
    }

    public void addDouble (double d, String elem)
    {
        // The US locale forces a dot as the decimal separator, and %f gives six decimals, so 1.5
        // becomes 1.500000.
        addString(String.format(Locale.US, "%f", d), elem);
    }

    public void addBoolean (Boolean b, String elem)
    {
        // True is written as 1 and false as 0.
        addString(String.format("%d", b ? 1 : 0), elem);
    }
    
    public void addXmlString (String s)
    {
        // Appended verbatim, with no indent and no newline.
        sb.append(s);
    }
    
    public void addDict (Map<String, String> dict)
    {
        for(Map.Entry<String, String> e : dict.entrySet())
        {
            // Each key becomes an element name, in the map's iteration order.
            addText(e.getValue(), e.getKey());
        }
    }

    @Override
    public String toString()
    {
        return sb.toString();
    }
}
