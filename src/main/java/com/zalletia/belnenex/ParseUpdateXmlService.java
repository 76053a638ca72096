/*
 * Reads an XML stream once and keeps the text of its update_url and device_prefix elements for the
 * getters. getInstance builds the single instance on its first call and parses that stream in the
 * constructor. Later calls return the same object and leave their stream unread. Parsing walks the
 * pull-parser events and copies an element's text when its start tag matches.
 */
package com.zalletia.belnenex;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseUpdateXmlService {
    private String devicePrefix = "BelneNex";
    private String updateUrl;
    private static ParseUpdateXmlService instance = null;

    /**
     * Synchronized so that concurrent first calls build and parse only once.
     */
    public static synchronized ParseUpdateXmlService getInstance(InputStream in) {
        if (instance == null) {
            instance = new ParseUpdateXmlService(in);
        }
        return instance;
    }

    private ParseUpdateXmlService(InputStream xml)
    {
        parseXml(xml);
    }

    /**
     * Always returns null. Results go to the fields: devicePrefix keeps "BelneNex" and updateUrl
     * stays null when their tags are absent.
     */
    private String parseXml(InputStream xml) {
        try {
            XmlPullParser parser;
            parser = XmlPullParserFactory.newInstance().newPullParser();
            // Decodes the stream as UTF-8.
            parser.setInput(xml, "utf-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                try {
                    switch (eventType) {
                        // 文档开始事件，可以进行数据初始化处理
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        // 开始元素事件
                        case XmlPullParser.START_TAG:

                            if ("update_url".equals(nodeName)) {
                                // nextText reads up to the matching end tag; if a tag repeats, the
                                // last value wins.
                                updateUrl = parser.nextText();
                            }
                            else if ("device_prefix".equals(nodeName))
                            {
                                devicePrefix=parser.nextText();
                            }

                            break;
                    }
                    eventType = parser.next();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return null;
    }


    public String getDevicePrefix() {
        return devicePrefix;
    }

    /**
     * Returns the same value as getDevicePrefix.
     */
    public String getDevicePrefix1() {
        return devicePrefix;
    }

    public String getBelneNexURL() {
        return updateUrl;
    }
}
