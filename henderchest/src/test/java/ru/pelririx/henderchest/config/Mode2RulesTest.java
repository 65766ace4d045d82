/*
 * Checks ExpressionChecker.check, which returns -1 when every expression holds or else the key of
 * the first that fails, in map order. It also checks that Mode2Config, once built, holds what a
 * mode2.yml in the temp folder describes.
 */
package ru.pelririx.henderchest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.pelririx.henderchest.config.mode2.Mode2Config;
import ru.pelririx.henderchest.utils.ExpressionChecker;

/** How mode2.yml is read, and how buy expressions are checked. */
class Mode2RulesTest {

    @TempDir
    File folder;

    @Test
    void expressionsCompareNumbersWithEachOperator() {
        // LinkedHashMap keeps insertion order, so 6 fails before 7 is reached.
        Map<Integer, String> expressions = new LinkedHashMap<>();
        expressions.put(1, "5 >= 5");
        // The comma decimal 4,5 is accepted, and a prefix up to a colon, as in label:10, is
        // ignored.
        expressions.put(2, "4 <= 4,5");
        expressions.put(3, "3 == 3");
        expressions.put(4, "label:10 > 9");
        expressions.put(5, "1 < 2");
        assertEquals(-1, ExpressionChecker.check(null, expressions));
        expressions.put(6, "2 < 1");
        expressions.put(7, "abc > 1");
        assertEquals(6, ExpressionChecker.check(null, expressions));
        // A text that is not a number, or a line with no operator, counts as a failure.
        assertEquals(1, ExpressionChecker.check(null, Map.of(1, "abc > 1")));
        assertEquals(1, ExpressionChecker.check(null, Map.of(1, "no operator")));
    }

    @Test
    void mode2ConfigReadsYesNoKeysCancelActionsAndColons() throws IOException {
        // The entry after the first colon is the expression, so '2:%b%:x < 3' keeps its second
        // colon; yes and no are unquoted keys, which YAML 1.1 reads as booleans.
        Files.writeString(folder.toPath().resolve("mode2.yml"), """
                buy:
                  '3':
                    slots: [9, 10, 9]
                    mode: 2
                    material: STONE
                    allClick:
                      expressions: ['1:%a% >= 2', '2:%b%:x < 3']
                      actionsOnCancel_2: ['[message] two']
                buyPrevious: {material: STONE, actions: ['[message] earlier']}
                confirm:
                  title: '&aBuy?'
                  size: 9
                  yes: {slots: [1], material: STONE}
                  no: {slots: [2], material: STONE, actions: ['[message] no']}
                """);
        JavaPlugin plugin = new JavaPlugin() {};
        plugin.init("henderchest", folder);
        // The constructor reads mode2.yml, since the fields are checked right after it with no
        // init call.
        Mode2Config config = new Mode2Config(plugin);

        Mode2Config.BuyConfig buy = config.buyConfigs.get(3);
        // The duplicate 9 is dropped and order kept.
        assertEquals(List.of(9, 10), List.copyOf(buy.slots));
        assertEquals(Map.of(1, "%a% >= 2", 2, "%b%:x < 3"), buy.allClick.expressions);
        // actionsOnCancel_2 is filed under key 2 only.
        assertEquals(Map.of(2, List.of("[message] two")), buy.allClick.actionsOnCancel);
        assertNull(buy.allClick.actionsOnCancel.get(1));
        assertEquals(List.of("[message] earlier"), config.actions_buyPrevious);
        // The &a is turned into the § colour code.
        assertEquals("\u00A7aBuy?", config.confirmGui.title);
        assertEquals(List.of(1), List.copyOf(config.confirmGui.yes.slots));
        assertEquals(List.of("[message] no"), config.confirmGui.noButton.actions);
        assertEquals(9, config.confirmGui.size);
    }
}
