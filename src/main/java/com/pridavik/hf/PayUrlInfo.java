/*
 * Holds the four values of a reply and builds them from an XML string. parse walks the XML with a
 * pull parser and copies the text of the ret_code, ret_msg, redirectUrl and sign elements into a
 * new instance through its setters. Any other element is passed over. The object can also travel
 * in a Parcel, where writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.pridavik.hf;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PayUrlInfo implements Parcelable {
    /**
     * Each of the four fields is filled from its XML element and stays null when the input lacks
     * that element.
     */
    private String retCode;

    private String retMsg;

    private String redirectUrl;

    private String sign;

    /**
     * 返回数据解析
     */
    public static PayUrlInfo parse(String stringData) throws XmlPullParserException, IOException {

        // The object is created before the empty check, so a null or empty string still yields an
        // instance, with all four fields null.
        PayUrlInfo info = new PayUrlInfo();

        if( TextUtils.isEmpty(stringData) ) {
            return info;
        }

        ByteArrayInputStream is = new ByteArrayInputStream( stringData.getBytes() );

        XmlPullParser parser = Xml.newPullParser();
        // The parser reads from a byte copy of the string and is told the bytes are UTF-8.
        parser.setInput(is, "utf-8");
        int eventType = parser.getEventType();

        // The loop runs to the end of the document, so the known fields are read wherever they
        // stand, also after elements that are not known.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    System.out.println("=========================================1");
                    System.out.println(parser.getName());
                    // The root element has no value of its own, so its start tag only leads on to
                    // its children.
                    if (parser.getName().equals("root")) {
                        break;
                    }
                    // nextText returns the element's text and moves the parser to its end tag. An
                    // element with child elements makes it throw XmlPullParserException, which
                    // parse passes to its caller. If an element repeats, the last one read wins,
                    // since each match overwrites the field.
                    if (parser.getName().equals("ret_code")) {
                        info.setRetCode(parser.nextText());
                    } else if (parser.getName().equals("ret_msg")) {
                        info.setRetMsg(parser.nextText());
                    } else if (parser.getName().equals("redirectUrl")) {
                        info.setRedirectUrl(parser.nextText());
                    } else if (parser.getName().equals("sign")) {
                        info.setSign(parser.nextText());
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        System.out.println("=========================================2");

        return info;
    }


    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Parcels are turned back into objects through the protected Parcel constructor below.
     */
    public static final Creator<PayUrlInfo> CREATOR = new Creator<PayUrlInfo>() {
        @Override
        public PayUrlInfo createFromParcel(Parcel in) {
            return new PayUrlInfo(in);
        }

        @Override
        public PayUrlInfo[] newArray(int size) {
            return new PayUrlInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public String toString() {
        return "PayUrlInfo{" +
                "retCode='" + retCode + '\'' +
                ", retMsg='" + retMsg + '\'' +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is retCode, retMsg, redirectUrl, sign. The Parcel constructor reads in
        // that same order, and a change to one must be made to the other.
        dest.writeString(this.retCode);
        dest.writeString(this.retMsg);
        dest.writeString(this.redirectUrl);
        dest.writeString(this.sign);
    }

    public PayUrlInfo() {
    }

    protected PayUrlInfo(Parcel in) {
        this.retCode = in.readString();
        this.retMsg = in.readString();
        this.redirectUrl = in.readString();
        this.sign = in.readString();
    }
}
