package com.elderex.log;

import static com.elderex.hmap.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import manager.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogsManagerTest {

    private ManagerServer server;
    private Application context;
    private String logsUrl;

    @Before
    public void setUp() throws Exception {
        server = ManagerServer.start(0, Paths.get("stubs/manager/data"));
        logsUrl = server.address() + "/u_applications/il_log_multi";
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        LogsManager.DELEGATE_SENDING = false;
        server.stop();
    }

    private List<LogItem> storedLogs() throws Exception {
        final List<List<LogItem>> delivered = new ArrayList<>();
        LogsManager.getAllLogs(context, new LogsVault.LogItemsListener() {
            @Override
            public void logItemsReceived(List<LogItem> logItemList) {
                delivered.add(logItemList);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });
        await(() -> !delivered.isEmpty());
        return delivered.get(0);
    }

    private static LogItem tagged(String content, String url) {
        LogItem item = new LogItem(content, url);
        List<String> tags = new ArrayList<>();
        tags.add("test");
        item.setTags(tags);
        return item;
    }

    @Test
    public void addedLogsAreStoredInTheVaultEachUnderItsOwnId() throws Exception {
        LogsManager.addLog(context, tagged("{\"n\":1}", logsUrl));
        List<LogItem> logs = storedLogs();
        assertEquals(1, logs.size());
        assertEquals("{\"n\":1}", logs.get(0).getContent());
        assertEquals(logsUrl, logs.get(0).getUrl());
        assertEquals("[test]", logs.get(0).getTags().toString());
        assertTrue(logs.get(0).getId().endsWith(".json"));
        // two more in the same millisecond
        LogsManager.addLog(context, tagged("{\"n\":2}", logsUrl));
        LogsManager.addLog(context, tagged("{\"n\":3}", logsUrl));
        assertEquals(3, storedLogs().size());
    }

    @Test
    public void delegatedSendingHandsTheLogsOnAndFinishesTheJob() throws Exception {
        LogsManager.DELEGATE_SENDING = true;
        LogsManager.addLog(context, tagged("{\"n\":1}", logsUrl));
        LogsJobService service = Robolectric.setupService(LogsJobService.class);
        service.onStartJob(new JobParameters(null, null, 1208, null, null, null, 0, false, false, false, null, null, null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(server.postedBatches().isEmpty());
    }

    @Test
    public void postSendsTheLogNow() throws Exception {
        LogsManager.post(context, tagged("{\"now\":true}", logsUrl));
        await(() -> server.postedBatches().size() == 1);
        assertEquals("{\"now\":true}", server.postedBatches().get(0));
        assertTrue(storedLogs().isEmpty());
    }

    @Test
    public void theScheduledJobPostsStoredLogsAndReportsTheRefusedOne() throws Exception {
        LogsManager.addLog(context, tagged("{\"n\":1}", logsUrl));
        assertEquals(1, storedLogs().size());
        LogsManager.addLog(context, tagged("{\"n\":2}", server.address() + "/unknown"));
        assertEquals(2, storedLogs().size());

        LogsManager.start(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        assertTrue(scheduler.getPendingJob(1209).isPeriodic());

        LogsJobService service = Robolectric.setupService(LogsJobService.class);
        service.onStartJob(new JobParameters(null, null, 1208, null, null, null, 0, false, false, false, null, null, null));
        await(() -> server.postedBatches().size() == 1 && storedLogs().isEmpty());
        assertEquals("{\"n\":1}", server.postedBatches().get(0));

        Intent problematic = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(LogsService.ACTION_PROBLEMATIC_LOG, problematic.getAction());
        assertEquals("{\"n\":2}", ((LogItem) problematic.getParcelableExtra("log_item")).getContent());
        assertTrue(problematic.getStringExtra("error_cause").startsWith("Error code: 404"));

        LogsManager.stop(context);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void aLogThatIsNotJsonIsReportedAndTheOthersArePosted() throws Exception {
        LogsManager.addLog(context, tagged("not json", logsUrl));
        LogsManager.addLog(context, tagged("{\"n\":1}", logsUrl));
        LogsJobService service = Robolectric.setupService(LogsJobService.class);
        service.onStartJob(new JobParameters(null, null, 1208, null, null, null, 0, false, false, false, null, null, null));
        await(() -> server.postedBatches().size() == 1 && storedLogs().isEmpty());
        Intent problematic = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("not json", ((LogItem) problematic.getParcelableExtra("log_item")).getContent());
    }
}
