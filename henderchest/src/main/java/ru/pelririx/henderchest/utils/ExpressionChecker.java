/*
 * Decides whether a player meets a set of numeric conditions. Each condition string loses any
 * prefix up to its first colon, then has placeholders filled for the player and its spaces
 * removed. It is then split on one comparison operator, and both sides are parsed as numbers.
 * check returns the key of the first condition that fails.
 */
package ru.pelririx.henderchest.utils;

import java.util.Map;

import org.bukkit.entity.Player;

public final class ExpressionChecker {

    /**
     * Returns the key of the first entry that evaluates false, in the map's iteration order, or -1
     * when every entry passes or the map is empty.
     */
    public static Integer check(Player player, Map<Integer, String> expressions) {
        for (Map.Entry<Integer, String> entry : expressions.entrySet()) {
            if (!evaluate(player, entry.getValue())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private static boolean evaluate(Player player, String raw) {
        // Only the first colon splits, so "req:5:6" keeps "5:6" as the expression.
        String expr = raw.contains(":") ? raw.split(":", 2)[1] : raw;
        expr = PlaceholderUtils.setPlaceholders(player, expr).replace(" ", "");

        // Two-character operators are tested before ">" and "<", because "10>=5" also contains ">"
        // and splitting on it would leave "=5". For example, a placeholder that yields 12 turns
        // "%lvl% >= 10" into "12>=10", which gives true.
        if (expr.contains(">=")) {
            return parseCompare(expr, ">=", (a, b) -> a >= b);
        }
        if (expr.contains("<=")) {
            return parseCompare(expr, "<=", (a, b) -> a <= b);
        }
        if (expr.contains("==")) {
            return parseCompare(expr, "==", (a, b) -> a == b);
        }
        if (expr.contains(">")) {
            return parseCompare(expr, ">", (a, b) -> a > b);
        }
        if (expr.contains("<")) {
            return parseCompare(expr, "<", (a, b) -> a < b);
        }
        // Text with no recognised operator always counts as failing.
        return false;
    }

    private static boolean parseCompare(String expr, String op, DoubleComparator comparator) {
        // The operators have no regex metacharacters, so split matches them literally. Chained
        // comparisons such as "1<2<3" give three parts and fail. So does "5>=", since split drops
        // the trailing empty part.
        String[] parts = expr.split(op);
        if (parts.length != 2) return false;

        Double left = parseNumber(parts[0]);
        Double right = parseNumber(parts[1]);

        return left != null && right != null && comparator.compare(left, right);
    }

    private static Double parseNumber(String raw) {
        try {
            // Commas become dots, then every character except digits, dots and signs is removed,
            // so "$1,5" parses as 1.5. An empty or malformed result throws and yields null, which
            // makes the comparison false.
            return Double.parseDouble(raw.replace(",", ".").replaceAll("[^0-9.+\\-]", ""));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private interface DoubleComparator {
        boolean compare(double left, double right);
    }
}
