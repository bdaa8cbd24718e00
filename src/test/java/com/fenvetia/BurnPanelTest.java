package com.fenvetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;

import org.junit.Test;

/** The Burn-in tab: usage monitoring, its data and the repair strategy. */
public class BurnPanelTest extends AppTest {

    @Test
    public void monitorBoxShowsTheLoadedSettingAndSwitchesMonitoring() throws Exception {
        Files.writeString(new File(root, "FenveTia.conf").toPath(), "monitorDisplay=false\n");
        app.load();
        JCheckBox box = find(tab(0), JCheckBox.class, text("MonitorUsage"));
        assertFalse(edt(box::isSelected));
        assertFalse(monitor().isMonitoringDisplay());

        click(box);
        assertTrue(monitor().isMonitoringDisplay());
    }
}
