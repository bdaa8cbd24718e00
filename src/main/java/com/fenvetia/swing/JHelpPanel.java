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
	/**
	 * Read once when the class loads, so Deluxe must be initialised before first use.
	 */
	private static final ResourceBundle resourceBundle =
			Deluxe.getInstance().getResourceBundle();

	/** Creates new form JHelpPanel */
	public JHelpPanel() {
		initComponents();
		// Done after initComponents(), which creates the scroll pane.
		jScrollPane2.setBorder(null);
	}

	 private void initComponents() {
        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jLabel8 = new JLabel();

        jTextArea2.setColumns(20);
        jTextArea2.setEditable(false);
        jTextArea2.setFont(new Font("SansSerif", Font.PLAIN, 12));
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(2);
        jTextArea2.setText(resourceBundle.getString("QuickHelp"));
        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setAutoscrolls(false);
        jTextArea2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Position 1 requires the "QuickHelp" text to have at least one character. Otherwise
        // setCaretPosition throws IllegalArgumentException.
        jTextArea2.setCaretPosition(1);
        jTextArea2.setRequestFocusEnabled(false);
        jScrollPane2.setViewportView(jTextArea2);

        jLabel8.setFont(new Font("SansSerif", Font.PLAIN, 18));
        jLabel8.setText(resourceBundle.getString("QuickHelpTitle"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Label and scroll pane share one column between container gaps. The text area prefers 360
        // px width and can grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Label on top, a related gap, then the text area, which prefers 405 px height and absorbs
        // extra space.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                .addContainerGap())
        );
    }                
	
    private JLabel jLabel8;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea2;
    
}
