package com.zenlerio.jio.switchapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;

import java.util.Locale;

/**
 * Singleton whose fonts and colours are static, so all callers share them.
 */
public class TextFormatter {
  private static final Logger LOG = Logger.getInstance();
  private static final TextFormatter INSTANCE = new TextFormatter();
  public static Typeface robotoRegular, robotoBold;
  public static int redColor, orangeColor, blueColor;

  private TextFormatter() {}

  /**
   * Each shared field is loaded only while still null or 0. A colour that resolves to 0 is looked
   * up again on every call. A font FontCache cannot load stays null, and asTextView then leaves
   * the typeface unchanged.
   */
  public static TextFormatter getInstance(Context ctx) {
    if (robotoRegular == null) {
        robotoRegular = FontCache.getTypeface("Roboto-Regular", ctx);
        LOG.debug("TextFormatter", "JioBasesActivity.onCreate: roboto regular font style: "
          + ((robotoRegular == null) ? "-" : robotoRegular.getStyle()));
    }
    if (robotoBold == null) {
        robotoBold = FontCache.getTypeface("Roboto-Bold", ctx);
        LOG.debug("TextFormatter", "JioBasesActivity.onCreate: roboto bold font style: "
          + ((robotoBold == null) ? "-" : robotoBold.getStyle()));
    }
    if (redColor == 0) {
        redColor = ctx.getResources().getColor(R.color.red);
    }
    if (orangeColor == 0) {
        orangeColor = ctx.getResources().getColor(R.color.orange);
    }
    if (blueColor == 0) {
        blueColor = ctx.getResources().getColor(R.color.blue);
    }

  return INSTANCE;
  }

  /**
   * Takes a String and formats sections of it based on supplied formatting parameters. The
   * formatting will be applied only between the supplied FORMAT@ and @FORMAT decoration markers
   * that are embedded in the original String. Any original occurrences of the decoration markers
   * themselves will be purged.
   *
   * Pass 0, -1, or NULL FLOAT values (see below) to indicate that the corresponding
   * format does not need to be applied.
   *
   * @param sourceText - String containing FORMAT@ and @FORMAT decoration markers that shape
   *    the range across which the formatting is to be applied.
   * @param textColor - int that represents a color to be applied. Can be obtained from res,
   *    like this: 'context.getResources().getColor(R.color.red);'
   * @param styleType - use one of the values corresponding to Typeface.NORMAL, BOLD, ITALIC,
   *    BOLD_ITALIC.
   * @param attrFloat - pass a negative value to indicate that there is
   *    no float value to be applied.
   *
   * @return Spannable that includes the run of supplied formatting applied to it.
   */
  public Spannable formatSpans(
      final String sourceText,
      int textColor,
      int styleType,
      float attrFloat) {
    int spanStart = 0;
    int spanEnd = 0;
    // replaceAll takes a regex, but these markers contain no metacharacters, so they match
    // literally.
    String displayText = sourceText.replaceAll("FORMAT@", "");
    displayText = displayText.replaceAll("@FORMAT", "");
    Spannable result = new SpannableString(displayText);
    // displayText has every marker removed, and spans index into it. s loses one marker pair per
    // pass, so indexes found in s line up with displayText.
    String s = sourceText;
    do {
      //  Find next presence of start gate
      spanStart = s.indexOf("FORMAT@", spanEnd);
      if (spanStart >= 0) {
        //  Find next presence of end gate, up until which spanning should take place,
        //    and do a raw substitution removal of the delimiters
        spanEnd = s.indexOf("@FORMAT", spanStart) - "@FORMAT".length();
        s = s.replaceFirst("FORMAT@", "");
        s = s.replaceFirst("@FORMAT", "");
        // With no closing marker, indexOf returns -1 and spanEnd goes negative, so no span is
        // applied for that opening marker.
        if (spanEnd >= 0) {
          // textColor 0 means no colour and a negative styleType means no style. Only a negative
          // attrFloat skips resizing, so 0.0 is applied as a size.
          if ((textColor != 0)) {
            result.setSpan(new ForegroundColorSpan(textColor), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          if ((styleType >= 0)) {
            result.setSpan(new StyleSpan(styleType), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          if ((attrFloat >= 0.0f)) {
            result.setSpan(new RelativeSizeSpan(attrFloat), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
      }
    } while (spanStart >= 0);
    if (result == null) {
      result = new SpannableString(s);
    }
    return result;
  }

  public Button asButton(View view, Typeface font) {
    TextView result = asTextView(view, font);
    if (result instanceof Button) {
      return (Button)result;
    }
    LOG.warn("TextFormatter", "NOT A BUTTON: " + result );
    return null;
  }

  public TextView asTextView(View view, Typeface font) {
    if ((view == null) || !(view instanceof TextView)) {
      LOG.warn("TextFormatter", "NOT A TEXTVIEW: " + view );
      return null;
    }
    TextView textView = (TextView)view;
    if (font != null) {
      textView.setTypeface(font);
    }
    return textView;
  }

  /**
   * Negative sizes give "-". Examples: 2048 gives "2.00kB", 5242880 gives "5.00MB", and 209715200
   * gives "200.0MB". Locale.US keeps '.' as the decimal separator.
   */
  public String formatSize(long sizeBytes) {
    String result = "-";
    if (sizeBytes < 0) {
      return result;
    } else if (sizeBytes < (100 * 1024)) {
      result = String.format(Locale.US, "%.2fkB", (sizeBytes / 1024f));
    } else if (sizeBytes < (100 * 1024 * 1024)) {
      result = String.format(Locale.US, "%.2fMB", (sizeBytes / (1024f * 1024)));
    } else {
      result = String.format(Locale.US, "%.1fMB", (sizeBytes / (1024f * 1024)));
    }
    return result;
  }
}
