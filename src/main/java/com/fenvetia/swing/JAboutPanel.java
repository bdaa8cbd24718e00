/*
 * Builds an about panel with a title label, a read-only wrapped text area in a borderless scroll
 * pane, and two buttons below it that open web pages through Deluxe.browse. All texts come from
 * the Deluxe resource bundle except the title. The constructor sets the title to
 * Deluxe.VERSION_STRING after initComponents has created the components and arranged them with a
 * GroupLayout.
 */
package com.fenvetia.swing;

import com.fenvetia.Deluxe;

import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Serves as AboutPanel from Welcome screens etc
 */
public class JAboutPanel extends javax.swing.JPanel {
    private static final long serialVersionUID = 1L;

    /** Resource bundle (language dependent) */
    private static final ResourceBundle resourceBundle = Deluxe.getInstance().getResourceBundle();

    /** Creates new form AboutPanel */
    public JAboutPanel() {
        // Must run first, because it creates the fields that the next two lines change.
        initComponents();
        // Removes the scroll pane's border so the text area blends into the panel.
        jScrollPane2.setBorder(null);
        jLabel8.setText(Deluxe.VERSION_STRING);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jadsButton = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea2 = new javax.swing.JTextArea();
        siteButton = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();

        // ResourceBundle.getString throws MissingResourceException for an absent key, so every key
        // used here must resolve in the active bundle.
        jadsButton.setText(resourceBundle.getString("JADSLinkButton"));
        jadsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jadsButtonActionPerformed(evt);
            }
        });

        jTextArea2.setColumns(20);
        jTextArea2.setEditable(false);
        // Style 0 is Font.PLAIN.
        jTextArea2.setFont(new java.awt.Font("SansSerif", 0, 12));
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(2);
        jTextArea2.setText(resourceBundle.getString("AboutText"));
        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setAutoscrolls(false);
        jTextArea2.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Keeps a mouse click from moving focus into the read-only text.
        jTextArea2.setRequestFocusEnabled(false);
        jScrollPane2.setViewportView(jTextArea2);

        siteButton.setText(resourceBundle.getString("FenveTiaLinkButton"));
        siteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                siteButtonActionPerformed(evt);
            }
        });

        jLabel8.setFont(new java.awt.Font("SansSerif", 0, 18));
        // Replaced by the constructor with Deluxe.VERSION_STRING once this method returns.
        jLabel8.setText("FenveTia deluxe 1.15");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the label, the scroll pane and the button row share one leading-aligned
        // column. Only the scroll pane stretches, from a preferred width of 360 up to
        // Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(jLabel8)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(siteButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jadsButton)))
                .addContainerGap())
        );
        // Vertically, the label sits on top and the scroll pane takes the spare height (preferred
        // 376). The two buttons share a baseline at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(siteButton)
                    .addComponent(jadsButton))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /** open the vendor website */
    private void jadsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jadsButtonActionPerformed
        Deluxe.getInstance().browse("http://www.vendor-studio.example");
    }//GEN-LAST:event_jadsButtonActionPerformed

    /** open the product website */
    private void siteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_siteButtonActionPerformed
        // Uses the shared Deluxe.FENVETIA_URL constant, where the other button passes a literal
        // address.
        Deluxe.getInstance().browse(Deluxe.FENVETIA_URL);
    }//GEN-LAST:event_siteButtonActionPerformed

// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel8;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea2;
    private javax.swing.JButton jadsButton;
    private javax.swing.JButton siteButton;
    // End of variables declaration//GEN-END:variables
}
