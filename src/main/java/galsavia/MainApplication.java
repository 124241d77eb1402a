/*
 * Shows a window with one Reload button, then starts the AMI connector; closing the window exits
 * the program.
 */
package galsavia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The start window: starts the AMI connector, and reloads it with fresh settings on request.
 */
public class MainApplication extends JFrame {

    private AMIConnector amiConnector = new AMIConnector();

    public MainApplication() {
        super("GalsaVia");
        JButton reloadButton = new JButton("Reload");
        reloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Rereads galsavia.properties on each press; if that fails, the constructor
                // throws, so the connector keeps its old settings and is not reloaded.
                amiConnector.systemProperties = new SystemProperties();
                amiConnector.reload();
            }
        });
        add(reloadButton);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setVisible(true);
        amiConnector.start();
    }
}
