/*
 * Builds a read-only help view: a title label above a word-wrapped text area in a scroll pane,
 * both filled from the resource bundle and laid out with GroupLayout so that the scroller takes
 * any extra space.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * A panel that displays some help information for
 * the Deluxe.
 */
public class JHelpPanel extends JPanel {

	/* resource bundle containing suitable strings */
	private static final long serialVersionUID = 1L;
	private static final ResourceBundle resourceBundle =
			Deluxe.getInstance().getResourceBundle();

	/** Creates new form JHelpPanel */
	public JHelpPanel() {
		initComponents();
		// Must follow initComponents, which creates helpScroller.
		helpScroller.setBorder(null);
	}

	 private void initComponents() {
        helpScroller = new JScrollPane();
        helpArea = new JTextArea();
        titleLabel = new JLabel();

        helpArea.setColumns(20);
        helpArea.setEditable(false);
        helpArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
        helpArea.setLineWrap(true);
        helpArea.setRows(2);
        helpArea.setText(resourceBundle.getString("QuickHelp"));
        helpArea.setWrapStyleWord(true);
        helpArea.setAutoscrolls(false);
        helpArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The help text must be at least one character long, or setCaretPosition throws
        // IllegalArgumentException.
        helpArea.setCaretPosition(1);
        helpArea.setRequestFocusEnabled(false);
        helpScroller.setViewportView(helpArea);

        titleLabel.setFont(new Font("SansSerif", Font.PLAIN, 18));
        titleLabel.setText(resourceBundle.getString("QuickHelpTitle"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the title and scroller share one left-aligned column between container
        // gaps; the scroller prefers 360 pixels and may grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(titleLabel)
                    .addComponent(helpScroller, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the title sits above the scroller, which prefers 405 pixels and absorbs any
        // extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(helpScroller, GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                .addContainerGap())
        );
    }                
	
    /**
     * Assigned only in initComponents, which the constructor calls before anything reads these
     * fields.
     */
    private JLabel titleLabel;
    private JScrollPane helpScroller;
    private JTextArea helpArea;
    
}
