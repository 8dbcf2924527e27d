/*
 * Checks that a LabTable's chart settings survive a round trip through exportSettings and
 * importSettings when no series is selected. The settings are saved, then the selection, style and
 * tick visibility are all changed, and the saved text is loaded back. Each value must then match
 * its saved state, and a second export must equal the first.
 */
package org.dornenor.simphy.lab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.dornenor.simphy.RunningProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LabTableTest {

	@BeforeAll
	static void startProgram() throws Exception {
		RunningProgram.start();
	}

	@Test
	void chartSettingsSaveAndLoadWithNoSeriesSelected() {
		LabTable table = new LabTable();
		try {
			table.chartPanel.setSelectedSeries();
			table.chartPanel.setStyle(2);
			table.chart.getStyler().setAxisTicksVisible(false);
			String saved = table.exportSettings();
			// The exported text must begin with this fixed prefix after the selection is emptied
			// and style 2 is set.
			assertEquals("0;;2;", saved.substring(0, 5));

			table.chartPanel.setSelectedSeries(1, 2);
			table.chartPanel.setStyle(4);
			table.chart.getStyler().setAxisTicksVisible(true);
			table.importSettings(saved);

			assertArrayEquals(new int[0], table.chartPanel.selectedSeries);
			assertEquals(2, table.chartPanel.getStyle());
			assertFalse(table.chart.getStyler().isXAxisTicksVisible());
			assertEquals(saved, table.exportSettings());
		} finally {
			// The window is hidden in finally, so a failing assertion does not leave it showing
			// for later tests.
			table.setVisible(false);
		}
	}
}
