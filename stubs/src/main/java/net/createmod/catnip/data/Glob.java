// Stand-in for Catnip's Glob: turns an address glob (*, ?, [..], {a,b}, \ escapes) into a regex.
package net.createmod.catnip.data;

public class Glob {
    public static String toRegexPattern(String glob, String fallback) {
        if (glob == null) return fallback;
        StringBuilder sb = new StringBuilder();
        boolean inGroup = false;
        int n = glob.length();
        for (int i = 0; i < n; i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> sb.append(".*");
                case '?' -> sb.append('.');
                case '\\' -> {
                    if (++i < n) sb.append(quote(glob.charAt(i)));
                }
                case '[' -> {
                    int j = glob.indexOf(']', i + 1);
                    if (j < 0) {
                        sb.append("\\[");
                        break;
                    }
                    String body = glob.substring(i + 1, j);
                    if (body.startsWith("!")) body = "^" + body.substring(1);
                    sb.append('[').append(body.replace("[", "\\[")).append(']');
                    i = j;
                }
                case '{' -> {
                    if (inGroup) sb.append("\\{");
                    else {
                        inGroup = true;
                        sb.append("(?:");
                    }
                }
                case '}' -> {
                    if (inGroup) {
                        inGroup = false;
                        sb.append(')');
                    } else sb.append("\\}");
                }
                case ',' -> sb.append(inGroup ? "|" : ",");
                default -> sb.append(quote(c));
            }
        }
        if (inGroup) sb.append(')');
        return sb.toString();
    }

    private static String quote(char c) {
        return ".^$+()|{}[]\\*?".indexOf(c) >= 0 ? "\\" + c : String.valueOf(c);
    }
}
