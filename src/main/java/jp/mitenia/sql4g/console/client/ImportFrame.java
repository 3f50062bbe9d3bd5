/*
 * Runs a standalone Swing import window whose settings arrive as JSON in the first program
 * argument. main asks the user for a non-empty script file. On approval, doUpLoad opens that file
 * as a stream and starts a Loading thread, which hands the stream, the settings and this frame to
 * SplitImport. The frame acts as the progress listener and appends each message to the log on the
 * event thread, and the Close button exits the process. Cancelling the file dialog instead calls
 * cancel on a SplitImport with no listener, then exits.
 */
package jp.mitenia.sql4g.console.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.mitenia.file.common.Attributes;
import jp.mitenia.file.common.IProgressListener;
import jp.mitenia.soja.LSJson;

import org.json.JSONException;

public class ImportFrame extends FrameBase implements ActionListener,IProgressListener {
    private String fileName = null;
    /**
     * Opened by doUpLoad and closed by the Loading thread once the import ends.
     */
    FileInputStream in = null;

    private Attributes appParams;

    public ImportFrame(String[] args){
        try {
            // Throws if args is empty, and malformed JSON is rethrown unchecked, so startup stops.
            appParams = (Attributes)LSJson.deserialize(args[0]);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        setFrameTitle("SQL4G Database Administrator - Import Script");

        lblGuide.setText("   Now Importing ... Please be patient.");

        ImagePanel topPanel = new ImagePanel(backGroundImagePath);
        topPanel.setLayout(new FlowLayout());
        topPanel.add(lblLoading);
        topPanel.add(lblGuide);

        ImagePanel filePanel = new ImagePanel(backGroundImagePath);
        filePanel.add(txtFilePath);
        ImagePanel logPanel = new ImagePanel(backGroundImagePath);
        logPanel.add(scrollPaneLog);
        ImagePanel centerPanel = new ImagePanel(backGroundImagePath);
        centerPanel.add(filePanel);
        centerPanel.add(logPanel);
        ImagePanel bottomPanel = new ImagePanel(backGroundImagePath);
        bottomPanel.add(btnClose);
        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(centerPanel,BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        btnClose.addActionListener(this);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Ends the whole JVM, including any import thread still running.
        setVisible(false);
        System.exit(0);
    }

    private File getUpLoadFile() {
        JFileChooser filechooser = new JFileChooser();
        filechooser.setDialogTitle("Select Script File");
        File file = null;
        // Loops so that a zero-byte file reopens the dialog instead of returning; only approving a
        // non-empty file or cancelling leaves the loop.
        while (true) {
            int selected = filechooser.showOpenDialog(this);
            if (selected == JFileChooser.APPROVE_OPTION) {
                file = filechooser.getSelectedFile();
                fileName = file.getName();
                if (file.length() == 0) {
                    JOptionPane.showMessageDialog(this,"Can't upload 0 Byte file. :" + fileName);
                    file = null;
                } else {
                    return file;
                }
            } else if (selected == JFileChooser.CANCEL_OPTION) {
                return null;
            } else if (selected == JFileChooser.ERROR_OPTION) {
                throw new RuntimeException("JFileChooser.ERROR_OPTION");
            }
        }
    }

    private void doUpLoad(File file) {
    	
    	// fileName is set by getUpLoadFile, so that method must run first.
    	this.appParams.put("fileName", fileName);
    	this.appParams.put("parentPath", "");

        try {
            in = new FileInputStream(file);
            txtFilePath.setText(file.getPath());
        } catch (FileNotFoundException e) {
            try { in.close();} catch (Exception ex) {}
            e.printStackTrace();
            JOptionPane.showMessageDialog(getContentPane(),e.getLocalizedMessage());
            return;
        }
        // The import runs off the calling thread so the window can keep showing progress.
        Loading loading = new Loading(this);
        loading.start();
    }

    class Loading extends Thread {
        ImportFrame frame;
        public Loading(ImportFrame parentFrame) {frame = parentFrame;}

        public void run() {
            try {
                try {
                    SplitImport client = new SplitImport(appParams,in,frame);
                    client.execute();

                } catch (Exception x) {
                    x.printStackTrace();
                    // Failures are reported in the log rather than ending the thread, so the
                    // completion steps below still run.
                    notifyProgress("\n\n ERROR !!!\n" + x.getMessage());
                } finally {
                    try {in.close();} catch (Exception e) {}
                }
                // Reached after success or failure alike, enabling Close so the user can exit.
                lblLoading.setVisible(false);
                lblGuide.setText("   Import Script is complete.");
                btnClose.setEnabled(true);
            } catch (Exception ex) {}
        }
    }

    /**
     * Each message is appended as it is, so the caller supplies its own line breaks.
     */
    public void notifyProgress(final Object parameter) {
        // 取込スレッドから呼ばれるので、ログはイベントスレッドで更新する
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtAreaLog.setText(txtAreaLog.getText() + String.valueOf(parameter));

                repaint();
            }
        });
    }

    public static void main(String[] args) {
        ImportFrame uploadFrame = new ImportFrame(args);

        File file = uploadFrame.getUpLoadFile();

        if (file != null) {
            // アップロードを実行。
            uploadFrame.doUpLoad(file);
        } else {
            uploadFrame.cancel();
            System.exit(0);
        }
    }

    private void cancel() {
        try {
            SplitImport client = new SplitImport(appParams,in,null);
            client.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
