/*
 * Wraps page text in a complete HTML page styled with the CSS held by SydWrapper. It also strips
 * markup with regular expressions and converts between sp, dp, pixels and points. Every method is
 * static; the shared instance carries no state.
 */
package tw.com.renberio.mebookgeneric;

import android.content.Context;
import android.util.TypedValue;

import tw.com.ralvotra.utility.SydWrapper;

public class GlobalHelper {
    private static GlobalHelper _sharedInstance = new GlobalHelper();

    public static GlobalHelper getSharedInstance() {
        return _sharedInstance;
    }

    public static String formulateWebText(String pageText, int fontSize) {
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        String szHead = "<html><head>%s</head><body>";
        String szTail = "</body></html>";

        // The double percent signs escape the format, so a fontSize of 130 gives
        // "font-size:130%;line-height:130%".
        String szStyle = "<style type=\"text/css\">body{font-size:%d%%;line-height:130%%;background-color:transparent;}%s</style>";
        String szCssStyle = sharedSydWrapper.getCssStyleData();
        szCssStyle = szCssStyle.replace("\r\n", "");

        String szCssStyleX = String.format(szStyle, fontSize, szCssStyle);

        String szData = pageText;
        szData = szData.replace("\r\n", "");

        // The page text is concatenated, not formatted, so percent signs in it are kept as they
        // are.
        return String.format(szHead, szCssStyleX) + szData + szTail;
    }

    public static String stripBracketContent(String contentText) {
        // Removes every tag, so "a<b>c</b>" becomes "ac".
        return contentText.replaceAll("<([^>]+)>", "");
    }

    public static String stripPhoneticContent(String contentText) {
        return contentText.replaceAll("<phonetic>([^<]*)</phonetic>", " ");
    }

    public static String stripBraceContent(String contentText) {
        // The lazy match removes each parenthesised span, so "a(b)c(d)" becomes "ac".
        return contentText.replaceAll("[(](.*?)[)]", "");
    }

    public static int convertSpToPixels(float sp, Context context) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp, context.getResources().getDisplayMetrics());
    }

    public static int convertDpToPixels(float dp, Context context) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static  int convertPixelsToPt(int px, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // With 320 px at density 2, the result is 320*72/2/160 = 72 pt; the cast truncates any
        // fraction.
        return (int)((px * 72/scale) / 160);
    }
}
