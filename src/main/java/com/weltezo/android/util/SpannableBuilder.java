/*
 * Builds a SpannableString from an ordered list of text segments, each with its own character
 * styles. create or the String constructor start the first segment, and appendSegment or
 * appendLine add further segments, each becoming the current one. color attaches a
 * ForegroundColorSpan to the current segment only. build joins every segment's text, then applies
 * each segment's styles over exactly that segment's character range.
 */
package com.weltezo.android.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class SpannableBuilder {

    public static Builder create(String text) {
        return new Builder(text);
    }

    public static class Builder {
        List<SpanSegment> segments = new ArrayList<>();
        SpanSegment current;

        public Builder() {
        }

        public Builder(String text) {
            this();
            appendSegment(text);
        }

        public Builder appendSegment(String text) {
            current = new SpanSegment(text);
            segments.add(current);
            return this;
        }

        public Builder appendLine(String text) {
            if (current != null) {
                // The newline goes onto the end of the previous segment, so it falls inside that
                // segment's range and takes its styles. For example,
                // create("ab").color(c).appendLine("cd") yields "ab\ncd" with the colour over 0 to
                // 3.
                current.text += "\n";
            }
            appendSegment(text);
            return this;
        }

        public SpannableString build() {
            StringBuilder sb = new StringBuilder();

            for (SpanSegment seg : segments) {
                sb.append(seg.text);
            }

            SpannableString spannableString = new SpannableString(sb);
            // pos is the segment's start and len its exclusive end. For segments "ab\n" and "cd"
            // the ranges are [0,3) then [3,5).
            int pos = 0, len = 0;
            for (SpanSegment seg : segments) {
                len += seg.text.length();
                seg.applySpans(spannableString, pos, len);
                pos = len;
            }

            return spannableString;
        }

        public Builder color(int color) {
            // With the no-arg constructor and no segment yet, the colour is dropped rather than
            // stored for later.
            if (current == null) {
                return this;
            }
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            current.addStyle(span);
            return this;
        }
    }

    private static class SpanSegment {
        String text;
        List<CharacterStyle> styles = new ArrayList<>();

        SpanSegment(String text) {
            this.text = text;
        }

        void addStyle(CharacterStyle style) {
            styles.add(style);
        }

        void applySpans(SpannableString s, int start, int end) {
            for (CharacterStyle style : styles) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the range
                // outside the span.
                s.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
