package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the update file the update server offers:
 * <pre>
 * &lt;update&gt;
 *     &lt;version&gt;2&lt;/version&gt;                   version code of the offered package
 *     &lt;versionName&gt;1.1&lt;/versionName&gt;
 *     &lt;name&gt;belnenex.apk&lt;/name&gt;              file name it is saved under
 *     &lt;url&gt;http://host/belnenex.apk&lt;/url&gt;     where the package is downloaded from
 *     &lt;detail&gt;What changed&lt;/detail&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class UpdateInfoParser {

    /**
     * Returns the text of each of version, versionName, name, url and detail that the file has;
     * a file that is not XML throws.
     */
    public HashMap<String, String> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        HashMap<String, String> info = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("version".equals(name) || "versionName".equals(name) || "name".equals(name)
                        || "url".equals(name) || "detail".equals(name)) {
                    info.put(name, parser.nextText().trim());
                }
            }
            eventType = parser.next();
        }
        return info;
    }
}
