/*
 * Turns LRC text into a Lyric in two passes. The line loop collects tags, time stamps and texts. A
 * sort by time then builds the sentences. Each stamp is paired with its own entry in texts through
 * an index, so a line with three stamps yields three sentences with the same text. The parser
 * keeps no state between calls.
 */
package com.weltezo.android.lib.lrc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LRC text: "[mm:ss.xx]text" lines, where one line may carry several time stamps, and
 * "[key:value]" tags such as ar, ti or offset.
 */
public class LrcParser {
    /**
     * Group 1 holds the minutes, group 2 one or two second digits, and group 3 an optional
     * fraction of one to three digits after '.' or ':'. For example, [01:02.5] gives 1, 02 and 5.
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /**
     * Matches only a whole line, so a tag followed by lyric text is not a tag. The key must be
     * letters, which keeps time stamps such as [01:02] out.
     */
    private static final Pattern TAG = Pattern.compile("^\\[([A-Za-z]+):(.*)]$");

    /**
     * Sentences come out in ascending time order, indexed by position, each lasting until the
     * next one starts (the last one 0). With skipEmptyLines, stamps without text are dropped.
     */
    public Lyric parse(String text, boolean skipEmptyLines) {
        List<Lyric.Tag> tags = new ArrayList<>();
        List<int[]> times = new ArrayList<>();
        List<String> texts = new ArrayList<>();

        // Splits on CRLF, LF or a lone CR, so files from any platform give the same lines.
        for (String rawLine : text.split("\\r?\\n|\\r")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher tag = TAG.matcher(line);
            if (tag.matches()) {
                tags.add(new Lyric.Tag(tag.group(1), tag.group(2).trim()));
                continue;
            }
            Matcher time = TIME.matcher(line);
            List<Integer> stamps = new ArrayList<>();
            int end = 0;
            // Only stamps that follow each other from the start of the line count. The loop stops
            // at the first gap, so in "[00:01]a[00:02]" the second stamp stays part of the text.
            while (time.find() && time.start() == end) {
                stamps.add(toMillis(time));
                end = time.end();
            }
            if (stamps.isEmpty()) {
                continue;
            }
            String sentenceText = line.substring(end).trim();
            if (skipEmptyLines && sentenceText.isEmpty()) {
                continue;
            }
            for (int stamp : stamps) {
                // Records each stamp with the index its text will get, so the entry still finds
                // its text after times is sorted.
                times.add(new int[]{stamp, texts.size()});
                texts.add(sentenceText);
            }
        }

        // Orders by time, and equal times by input order, so duplicate stamps keep their file
        // order.
        Collections.sort(times, (a, b) -> a[0] == b[0] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
        List<Lyric.Sentence> sentences = new ArrayList<>(times.size());
        for (int i = 0; i < times.size(); i++) {
            int start = times.get(i)[0];
            // Duration is the gap to the next start. For example, starts of 1000 and 3500 give the
            // first sentence 2500.
            int duration = i + 1 < times.size() ? times.get(i + 1)[0] - start : 0;
            sentences.add(new Lyric.Sentence(i, start, duration, texts.get(times.get(i)[1])));
        }
        return new Lyric(tags, sentences);
    }

    private static int toMillis(Matcher time) {
        int minutes = Integer.parseInt(time.group(1));
        int seconds = Integer.parseInt(time.group(2));
        int millis = 0;
        String fraction = time.group(3);
        if (fraction != null) {
            // ".5" is 500 ms, ".05" 50 ms, ".005" 5 ms.
            millis = Integer.parseInt(fraction);
            for (int i = fraction.length(); i < 3; i++) {
                millis *= 10;
            }
        }
        // For example, [01:02.5] gives (60 + 2) * 1000 + 500 = 62500 ms.
        return (minutes * 60 + seconds) * 1000 + millis;
    }
}
