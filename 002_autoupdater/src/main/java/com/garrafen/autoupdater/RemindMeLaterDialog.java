/*
 * Shows a small dialog that asks when the next update notification should appear and passes the
 * answer to an AutoUpdater. The constructor builds the Swing components through initComponents,
 * stores the updater, centers the dialog and sets a scaled icon. Each of the three buttons has a
 * handler that records its choice on the updater, hides the dialog and closes it with a
 * WINDOW_CLOSING event. The choices are never, next launch (a null time) or seven days from now.
 */
package com.garrafen.autoupdater;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.JDialog;

/**
 * Dialog to ask when the user would like to receive update notifications.
 *
 */

public final class RemindMeLaterDialog extends JDialog {

    /**
     * Receives the user's choice; only the button handlers use it.
     */
    private final AutoUpdater updater;

    /**
     * Create a new RemindMeLaterDialog.
     *
     * @param parent The parent frame.
     * @param modal Whether the dialog is modal.
     * @param updater The updater receiving the chosen reminder setting.
     */

    public RemindMeLaterDialog(java.awt.Frame parent, boolean modal, AutoUpdater updater) {
        super(parent, modal);
        // The listeners registered here read updater only when a button is pressed, so assigning
        // the field after this call still works.
        initComponents();
        this.updater = updater;
        
        // Position
        setLocationRelativeTo(null);
        
        // Set app icon
        Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png")).getScaledInstance(32, 32, Image.SCALE_SMOOTH);
        // The icon is loaded from icon.png beside this class and scaled to 32x32 with smooth
        // scaling.
        setIconImage(image);
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        remindLabel = new javax.swing.JLabel();
        remindNever = new javax.swing.JButton();
        remindNextLaunch = new javax.swing.JButton();
        remindNextWeek = new javax.swing.JButton();

        // With DISPOSE_ON_CLOSE, the WINDOW_CLOSING event each handler dispatches disposes the
        // dialog and frees its native resources.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Update Reminder");
        setName("remindDialog"); // NOI18N
        setResizable(false);

        remindLabel.setText("When is the next time that you'd like to be notified about updates?");

        remindNever.setText("Never");
        remindNever.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remindNeverActionPerformed(evt);
            }
        });

        remindNextLaunch.setText("Next Launch");
        remindNextLaunch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remindNextLaunchActionPerformed(evt);
            }
        });

        remindNextWeek.setText("Next Week");
        remindNextWeek.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                remindNextWeekActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label sits on its own row, with a zero-minimum gap that may stretch after it. On the
        // row below, Never is on the left and Next Week and Next Launch are on the right, split by
        // a gap that can grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(remindLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(remindNever)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(remindNextWeek)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(remindNextLaunch)))
                .addContainerGap())
        );
        // The buttons share a baseline 18 pixels below the label, and the trailing gap may grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(remindLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(remindNever)
                    .addComponent(remindNextLaunch)
                    .addComponent(remindNextWeek))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Because the dialog is not resizable, pack fixes its size from the components' preferred
        // sizes.
        pack();
    }// </editor-fold>

    private void remindNextLaunchActionPerformed(java.awt.event.ActionEvent evt) {
        // The next-launch choice is given to the updater as a null time, not as a date.
        updater.setNextCheckTime(null);
        setVisible(false);
        // The dialog is hidden first, then a WINDOW_CLOSING event is sent so window listeners and
        // the dispose close operation run as they would for a title-bar close.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void remindNeverActionPerformed(java.awt.event.ActionEvent evt) {
        updater.setNeverCheck();
        setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void remindNextWeekActionPerformed(java.awt.event.ActionEvent evt) {
        Calendar c = Calendar.getInstance();
        // Calendar carries the days across month ends and keeps the time of day. For example, the
        // 28th of January plus 7 days gives the 4th of February.
        c.add(Calendar.DAY_OF_MONTH, 7);
        updater.setNextCheckTime(c.getTime());
        setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel remindLabel;
    private javax.swing.JButton remindNever;
    private javax.swing.JButton remindNextLaunch;
    private javax.swing.JButton remindNextWeek;
    // End of variables declaration
}
