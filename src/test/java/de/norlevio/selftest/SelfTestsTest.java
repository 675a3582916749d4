/*
 * Expects SelfTests.run to return 0; the lines it reports are collected and shown as the failure
 * message otherwise.
 */
package de.norlevio.selftest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelfTestsTest {

    @Test
    void everyCheckPasses() {
        final List<String> lines = new ArrayList<>();
        assertEquals(0, SelfTests.run(lines::add), String.join("\n", lines));
    }
}
