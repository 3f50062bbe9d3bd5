package jp.mitenia.sql4g.console.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

/**
 * Base frame of the console's client programs: the common components, laid out by the subclass
 * (a guide and a loading label at the top, the file path and the log in the middle, Close at the bottom).
 */
public class FrameBase extends JFrame {
	private static final long serialVersionUID = 1L;

	/** background of the panels (classpath resource) */
	protected String backGroundImagePath = "/jp/mitenia/sql4g/console/client/background.png";

	protected JLabel lblGuide = new JLabel();
	protected JLabel lblLoading = new JLabel("Loading ...");
	protected JTextField txtFilePath = new JTextField(50);
	protected JTextArea txtAreaLog = new JTextArea();
	protected JScrollPane scrollPaneLog = new JScrollPane(txtAreaLog);
	/** enabled when the work is done */
	protected JButton btnClose = new JButton("Close");

	public FrameBase() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(720, 480);
		setLocationRelativeTo(null);
		getContentPane().setLayout(new BorderLayout());

		txtFilePath.setEditable(false);
		txtAreaLog.setEditable(false);
		// keep the end of the log in view, whichever thread appends to it
		((DefaultCaret) txtAreaLog.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPaneLog.setPreferredSize(new Dimension(680, 300));
		btnClose.setEnabled(false);
	}

	protected void setFrameTitle(String title) {
		setTitle(title);
	}

	/** Panel painting the background image (stretched) under its components */
	public static class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private Image image = null;

		public ImagePanel(String imagePath) {
			URL url = FrameBase.class.getResource(imagePath);
			try {
				if (url != null) image = ImageIO.read(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
	}
}
