/*
 * Parses a playlist from a reader in two passes. First a format-specific reader collects raw {uri,
 * title, length} triples. Then read turns each triple into an AudioItem. M3U header tags also fill
 * the PlaylistInfo's title, artist, album and genre, and every track takes the artist and album as
 * they stand once parsing ends. Blank lines before the first real line are skipped before the
 * format is chosen.
 */
package com.ixvoro.arro04;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a remote playlist into a PlaylistInfo: an (extended) M3U file, or a PLS file (one that
 * starts with "[playlist]"). Each entry becomes an AudioItem in PlaylistInfo.tracks, its uri
 * resolved against the playlist's own URL. An entry declared with length -1, or with no length,
 * is a live stream; one with a length is a file.
 */
final class PlaylistReader {

    /**
     * Matches keys such as File1=, Title2= or Length3= in any case. Group 1 is the field, group 2
     * its number and group 3 the value. Lines such as NumberOfEntries or Version do not match and
     * are skipped.
     */
    private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title|length)([0-9]+)\\s*=(.*)");

    PlaylistInfo read(BufferedReader in, URL base) throws IOException {
        PlaylistInfo info = new PlaylistInfo(this, (byte) 0);
        List<String[]> entries = new ArrayList<String[]>();
        String line = in.readLine();
        while(line != null && line.trim().length() == 0) {
            line = in.readLine();
        }
        // Only the first non-blank line decides the format. Anything other than [playlist] is read
        // as M3U, and that line is handed to readM3u so it is not lost.
        if(line != null && line.trim().equalsIgnoreCase("[playlist]")) {
            readPls(in, entries);
        } else {
            // An empty or all-blank input arrives here with line null, and the result has no
            // tracks.
            readM3u(line, in, info, entries);
        }
        for(String[] entry : entries) {
            // Relative entries resolve against base: a base path /list/a.m3u with entry song.mp3
            // gives /list/song.mp3, and an absolute entry stays as it is. A malformed entry throws
            // MalformedURLException, an IOException, which ends the whole read.
            String uri = new URL(base, entry[0]).toString();
            // Only the sign is checked. "215" gives FILE; "-1" or a missing length gives STREAM; a
            // non-numeric length such as "abc" also gives FILE.
            boolean file = entry[2] != null && !entry[2].startsWith("-");
            // Description and year are always empty for tracks read here.
            info.tracks.add(new AudioItem(uri, entry[1], "", info.artist, info.album, "",
                    file ? TrackType.FILE : TrackType.STREAM));
        }
        return info;
    }

    // Entries are {uri, title, length}; title "" and length null when not given.
    private void readM3u(String line, BufferedReader in, PlaylistInfo info, List<String[]> entries) throws IOException {
        String title = "";
        String length = null;
        // The first line was already read by read, so the loop starts from it instead of reading a
        // fresh one.
        for(; line != null; line = in.readLine()) {
            line = line.trim();
            // "#EXTINF:215,Artist - Title" gives length "215" and title "Artist - Title". Without
            // a comma, the whole value is the length and the title is empty. These values wait for
            // the next URI line.
            if(line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                length = (comma != -1 ? value.substring(0, comma) : value).trim();
                title = comma != -1 ? value.substring(comma + 1).trim() : "";
            } else if(line.startsWith("#PLAYLIST:")) {
                info.title = line.substring(10).trim();
            } else if(line.startsWith("#EXTART:")) {
                info.artist = line.substring(8).trim();
            } else if(line.startsWith("#EXTALB:")) {
                info.album = line.substring(8).trim();
            } else if(line.startsWith("#EXTGENRE:")) {
                info.genre = line.substring(10).trim();
            } else if(line.length() > 0 && !line.startsWith("#")) {
                entries.add(new String[] {line, title, length});
                title = "";
                length = null;
            }
        }
    }

    // FileN, TitleN and LengthN keys, in the order of N.
    private void readPls(BufferedReader in, List<String[]> entries) throws IOException {
        // TreeMap keeps entries in numeric order, so File2 comes before File10 whatever order the
        // lines appear in. A key repeated for the same number overwrites the earlier value.
        Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
        for(String line = in.readLine(); line != null; line = in.readLine()) {
            Matcher key = PLS_KEY.matcher(line.trim());
            if(!key.matches()) {
                continue;
            }
            // Group 2 is digits only, but a number too large for an int throws
            // NumberFormatException, which read does not catch.
            Integer n = Integer.valueOf(key.group(2));
            String[] entry = numbered.get(n);
            if(entry == null) {
                entry = new String[] {null, "", null};
                numbered.put(n, entry);
            }
            String field = key.group(1).toLowerCase();
            // The field is lowered first, so FILE1 and file1 both go to index 0, Title to 1 and
            // Length to 2.
            entry[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = key.group(3).trim();
        }
        for(String[] entry : numbered.values()) {
            // Numbers that have a title or length but no FileN are dropped.
            if(entry[0] != null) {
                entries.add(entry);
            }
        }
    }
}
