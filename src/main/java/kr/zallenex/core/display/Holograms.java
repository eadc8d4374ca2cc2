/*
 * Stores named floating-text records in the holograms table, packing each record's lines into one
 * column with a control-character separator. Pure helpers validate names and edit line lists
 * before put saves them. all reads every record back in name order and splits the column into
 * lines again.
 */
package kr.zallenex.core.display;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 떠 있는 글(홀로그램) 저장소. 이름으로 하나씩 저장하고 지운다. 줄 편집 도우미는 받은 목록을
 * 바꾸지 않고 새 목록을 돌려준다 (받는 목록이 List.of일 수 있다).
 */
public final class Holograms {
    /** Lines are stored joined with U+001F, because a line may contain '|' (shown as a break). */
    private static final String SEP = "\u001F";

    private Holograms() {}

    public record Hologram(String name, String dim, double x, double y, double z, List<String> lines) {}

    /** 1–32 letters (Hangul included), digits, '_' or '-'. Pure: the client calls it too. */
    public static boolean validName(String name) {
        // Length counts UTF-16 chars, and isLetterOrDigit accepts letters and digits of any
        // script, so "가나_1" passes while "a b" fails on the space.
        if (name == null || name.isEmpty() || name.length() > 32) return false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-') return false;
        }
        return true;
    }

    /** Sets line (1-based). A line past the end pads with blank lines; line &lt; 1 changes nothing. */
    public static List<String> setLine(List<String> lines, int line, String text) {
        List<String> out = new ArrayList<>(lines);
        // Even when nothing changes, the result is a fresh immutable copy; List.copyOf also
        // rejects null elements, so text must not be null.
        if (line < 1) return List.copyOf(out);
        while (out.size() < line) out.add("");
        out.set(line - 1, text);
        return List.copyOf(out);
    }

    /** Removes line (1-based). An index outside the list changes nothing. */
    public static List<String> removeLine(List<String> lines, int line) {
        List<String> out = new ArrayList<>(lines);
        if (line >= 1 && line <= out.size()) out.remove(line - 1);
        return List.copyOf(out);
    }

    /** 이름으로 넣거나 덮어쓴다. */
    public static void put(Connection c, Hologram h) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO holograms(name, dim, x, y, z, lines, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT(name) DO UPDATE SET dim=excluded.dim, x=excluded.x, y=excluded.y,"
                        + " z=excluded.z, lines=excluded.lines, updated_at=excluded.updated_at")) {
            ps.setString(1, h.name());
            ps.setString(2, h.dim());
            ps.setDouble(3, h.x());
            ps.setDouble(4, h.y());
            ps.setDouble(5, h.z());
            // Lines are joined with the separator, and updated_at is the wall-clock time of each
            // put.
            ps.setString(6, String.join(SEP, h.lines()));
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** 지운 행이 있으면 true. */
    public static boolean delete(Connection c, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM holograms WHERE name = ?")) {
            ps.setString(1, name);
            // executeUpdate reports how many rows matched the name.
            return ps.executeUpdate() > 0;
        }
    }

    public static List<Hologram> all(Connection c) throws SQLException {
        List<Hologram> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT name, dim, x, y, z, lines FROM holograms ORDER BY name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String raw = rs.getString(6);
                // An empty string reads back as no lines.
                out.add(new Hologram(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4),
                        rs.getDouble(5), raw.isEmpty() ? List.of() : List.of(raw.split(SEP, -1))));
            }
        }
        return out;
    }
}
