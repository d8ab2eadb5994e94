/*
 * Holds a parsed lyric as key/value tags plus timed sentences, both handed in through a
 * package-private constructor so only code in this package builds instances. Tag lookup is
 * case-insensitive. Sentences compare by start time. toString renders both lists as indented text.
 */
package com.weltezo.android.lib.lrc;

import androidx.annotation.NonNull;

import java.util.List;

public class Lyric {
    private List<Tag> tags;
    private List<Sentence> sentences;

    Lyric(List<Tag> tags, List<Sentence> sentences) {
        this.tags = tags;
        this.sentences = sentences;
    }

    /**
     * Returns the value of the first tag whose key equals the argument ignoring case. A null or
     * empty key, or no match, gives null, and later tags with a duplicate key are never reached.
     */
    public String getTagValue(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        for (Tag tag : tags) {
            if (key.equalsIgnoreCase(tag.getKey())) {
                return tag.getValue();
            }
        }

        return null;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Tags:\n");

        for (Tag tag : tags) {
            builder.append('\t');
            builder.append(tag.getKey());
            builder.append(" -> ");
            builder.append(tag.getValue());
            builder.append('\n');
        }

        builder.append("Sentences:\n");

        for (Sentence s : sentences) {
            // %-9d left-justifies each number in a nine-character field, so columns line up for
            // values of up to nine digits.
            builder.append(String.format("\tt=%-9d d=%-9d c=%s\n", s.getTime(), s.getDuration(), s.getText()));
        }

        return builder.toString();
    }

    public static class Tag {
        private String key, value;

        Tag(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException
     * for anything that is not a Sentence.
     */
    public static class Sentence implements Comparable {
        private int index;
        private int time, duration;
        private String text;

        /**
         * LyricView treats index as the sentence's position in the lyric's sentence list.
         */
        Sentence(int index, int time, int duration, String text) {
            this.index = index;
            this.time = time;
            this.duration = duration;
            this.text = text;
        }

        @Override
        public int compareTo(Object o) {
            return compareByTime((Sentence) o);
        }

        public int getIndex() {
            return index;
        }

        public int getTime() {
            return time;
        }

        public int getDuration() {
            return duration;
        }

        public String getText() {
            return text;
        }

        /**
         * Compares explicitly rather than subtracting, so widely separated times cannot overflow.
         * Equal times give 0 whatever the text.
         */
        public int compareByTime(Sentence another) {
            return time == another.time ? 0 : time < another.time ? -1 : 1;
        }
    }
}
