/*
 * Checks CommandTask's handling of bad command batches through its effects: errors logged with a
 * CommandException and the config's enabled flag turned off.
 */
package com.dorbefen.locationmanager.command;

import static com.dorbefen.locationmanager.TestSupport.await;
import static com.dorbefen.locationmanager.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    /**
     * Counts only error entries whose throwable is a CommandTask.CommandException. Other error
     * logs do not change the count.
     */
    private static int commandErrors() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.throwable instanceof CommandTask.CommandException) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void batchStopsReportsUnknownAndDropsEmptyCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);

        // The batch holds a command with an empty name, an unknown name and an empty array. The
        // test waits for the unknown name to be logged as an error.
        CommandTask.enqueue(context, new JSONArray("[[\"\"], [\"no-such-command\"], []]"));
        await(() -> logged(Log.ERROR, "no-such-command"));
        // The test expects a bad batch to leave tracking disabled.
        assertFalse(config.getEnabled());
        // One error for the unknown name, one for the empty command, which was dropped.
        assertEquals(2, commandErrors());

        config.setEnabled(true);
        // A flat array holding only an empty string.
        CommandTask.enqueue(context, new JSONArray("[\"\"]"));
        await(() -> !config.getEnabled());
        // The test expects this batch to disable tracking without logging a further
        // CommandException, so the count stays 2.
        assertEquals(2, commandErrors());
    }
}
