/*
 * Shows a modal, always-on-top Swing dialog where the user picks the OpenGL API, fullscreen mode,
 * a screen resolution and a windowed drawing size, then writes the choices into the shared
 * ApplicationSettings. Each control is built lazily by its getter and cached in a field, and
 * buildContents places them once in a grid. The fullscreen checkbox decides whether the resolution
 * list or the size fields are enabled. Save copies the values back and disposes the dialog, while
 * closing the window or typing Escape ends the process.
 */
package app.render;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import daldador.app.ApplicationSettings;
import daldador.app.DisplaySettings;
import daldador.io.log.Log;
import daldador.math.Size;
import daldador.opengl.GLApiName;
import daldador.util.FastVector;

public final class SettingsDialog extends JDialog implements KeyListener {

	private final ApplicationSettings settings;
	/**
	 * Distinct screen sizes in display-mode order, filled by getResolutionList; Save indexes it
	 * with the list's selected index, so both orders must stay the same.
	 */
	private Vector<Size> resolutions = null;
	/**
	 * When this is empty, the constructor reports the missing API and disposes, and showDialog
	 * never makes the dialog visible.
	 */
	private final FastVector<GLApiName> renderers = GLApiName.getApiAvailables();

	private JPanel contents = null;
	private JLabel resolutionLabel = null;
	private JList resolutionList = null;
	private JLabel fullscreenLabel = null;
	private JCheckBox fullscreenBox = null;
	private JButton validateButton = null;
	private JLabel componentSizeLabel = null;
	private JLabel rendererLabel = null;
	private JList rendererList = null;
	private JTextField widthField = null;
	private JTextField heightField = null;
	private JLabel sizeSeparatorLabel = null;

	/**
	 * Uses the platform look and feel only while the dialog is open, and failures in either switch
	 * are ignored. The dialog is modal, so setVisible blocks and the old look is restored only
	 * after it is disposed.
	 */
	public static void showDialog(ApplicationSettings settings) {
		LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Throwable ex) {}

		SettingsDialog dialog = new SettingsDialog(settings);
		if(dialog.renderers.size() > 0) {
			dialog.setVisible(true);
		}

		try {
			UIManager.setLookAndFeel(lookAndFeel);
		} catch(Throwable ex) {}
	}

	/**
	 * Fullscreen enables the resolution label and list and disables the width, separator and
	 * height controls; windowed mode does the reverse.
	 */
	private void updateControlStates() {
		boolean fullscreen = getFullscreenBox().isSelected();

		getResolutionLabel().setEnabled(fullscreen);
		getResolutionList().setEnabled(fullscreen);
		getComponentSizeLabel().setEnabled(!fullscreen);
		getWidthField().setEnabled(!fullscreen);
		getSizeSeparatorLabel().setEnabled(!fullscreen);
		getHeightField().setEnabled(!fullscreen);
	}

	/**
	 * Empty or non-numeric text gives -1, which callers read as no value; typed "-1" looks the
	 * same.
	 */
	private int getWidthValue() {
		try {
			return Integer.parseInt(getWidthField().getText());
		} catch(Exception e) {
			return -1;
		}
	}

	private int getHeightValue() {
		try {
			return Integer.parseInt(getHeightField().getText());
		} catch(Exception e) {
			return -1;
		}
	}

	private SettingsDialog(ApplicationSettings settings) {
		this.settings = settings;
		// Every later getter reads the display settings, so they must exist before the contents
		// are built.
		if(settings.getDisplaySettings() == null) {
			settings.setDisplaySettings(new DisplaySettings());
		}

		SettingsDialog dialog = this;
		dialog.setModal(true);
		dialog.setAlwaysOnTop(true);
		dialog.setContentPane(buildContents());
		dialog.setTitle("Settings - Demo Framework - demo-framework.example");
		dialog.setSize(320, 260);
		dialog.setLocationRelativeTo(null);
		dialog.setContentPane(buildContents());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addKeyListener(this);
		// Closing the window ends the application, so only Save returns control to showDialog's
		// caller.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		if(renderers.size() <= 0) {
			JOptionPane.showMessageDialog(null, "OpenGL Api not found, please contact support.");
			dispose();
		}
	}

	/**
	 * Column 0 holds labels with an 18-pixel left inset and columns 1 to 3 hold the controls; row
	 * 4 splits into width, the "x" separator and height. Only the resolution scroll pane, weighted
	 * 1.0 both ways, grows vertically, while the two size fields share extra width.
	 */
	private JPanel buildContents() {
		if(contents == null) {
			GridBagConstraints c = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
			GridBagConstraints d = new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 18), 0, 0);
			GridBagConstraints e = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
			GridBagConstraints f = new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 0, 0, 18), 0, 0);
			GridBagConstraints g = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 0, 0), 0, 0);
			GridBagConstraints h = new GridBagConstraints(1, 3, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 18), 0, 0);
			GridBagConstraints i = new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 18, 4, 0), 0, 0);
			GridBagConstraints j = new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0);
			GridBagConstraints jj = new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0);
			GridBagConstraints k = new GridBagConstraints(3, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 4, 18), 0, 0);
			GridBagConstraints l = new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 18, 10, 18), 0, 0);

			contents = new JPanel();
			contents.setLayout(new GridBagLayout());
			contents.add(getRendererLabel(), c);
			contents.add(getRendererList(), d);
			contents.add(getFullscreenLabel(), e);
			contents.add(getFullscreenBox(), f);
			contents.add(getResolutionLabel(), g);
			contents.add(new JScrollPane(getResolutionList()), h);
			contents.add(getComponentSizeLabel(), i);
			contents.add(getWidthField(), j);
			contents.add(getSizeSeparatorLabel(), jj);
			contents.add(getHeightField(), k);
			contents.add(getValidateButton(), l);

			Size size = settings.getSceneSize();
			if(size == null) {
				size = new Size(640, 480);
			}

			if(size != null) {
				getHeightField().setText(Integer.toString(size.getHeight()));
				getWidthField().setText(Integer.toString(size.getWidth()));
			}

			// Runs after the list is inside its scroll pane, so the preselected resolution can be
			// scrolled into view.
			int index = getResolutionList().getSelectedIndex();
			if(index != -1) {
				getResolutionList().ensureIndexIsVisible(index);
			}
		}
		return contents;
	}

	private JLabel getRendererLabel() {
		if(rendererLabel == null) {
			rendererLabel = new JLabel("OpenGL Api");
		}
		return rendererLabel;
	}

	private JLabel getFullscreenLabel() {
		if(fullscreenLabel == null) {
			fullscreenLabel = new JLabel("Fullscreen");
		}
		return fullscreenLabel;
	}

	private JCheckBox getFullscreenBox() {
		if(fullscreenBox == null) {
			fullscreenBox = new JCheckBox();
			fullscreenBox.setHorizontalAlignment(SwingConstants.CENTER);
			fullscreenBox.setSelected(settings.getDisplaySettings().isFullscreen());
			fullscreenBox.addKeyListener(this);
			// fullscreenBox is already assigned, so the getFullscreenBox call inside
			// updateControlStates returns this box instead of building another one.
			updateControlStates();

			fullscreenBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateControlStates();
				}
			});
		}
		return fullscreenBox;
	}

	private JLabel getResolutionLabel() {
		if(resolutionLabel == null) {
			resolutionLabel = new JLabel();
			resolutionLabel.setText("Screen resolution");
			resolutionLabel.setEnabled(false);
		}
		return resolutionLabel;
	}

	private JList getResolutionList() {
		if(resolutionList == null) {
			Vector<Size> displayModes = new Vector<Size>();
			// Several modes can share a size but differ in other properties; contains uses Size's
			// equals to keep one entry per width and height.
			for(DisplayMode mode : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayModes()) {
				Size resolution = new Size(mode.getWidth(), mode.getHeight());
				if(!displayModes.contains(resolution)) {
					displayModes.add(resolution);
				}
			}
			resolutions = displayModes;

			resolutionList = new JList(new AbstractListModel() {
				public int getSize() {
					return resolutions.size();
				}

				public Object getElementAt(int i) {
					Size res = resolutions.elementAt(i);
					// Shown as width*height, such as "1920*1080"; the preselection below builds
					// the same text to match it.
					return "" + res.getWidth() + "*" + res.getHeight();
				}
			});
			resolutionList.setVisible(true);
			resolutionList.setEnabled(false);
			resolutionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			resolutionList.addKeyListener(this);

			Size defaultResolution = settings.getDisplaySettings().getScreenResolution();
			if(defaultResolution != null) {
				String defaultRes = defaultResolution.getWidth() + "*" + defaultResolution.getHeight();
				// setSelectedValue compares against the displayed strings, so a saved resolution
				// missing from the list leaves nothing selected, and Save then keeps the stored
				// one.
				resolutionList.setSelectedValue(defaultRes, true);
			}
		}
		return resolutionList;
	}

	private JLabel getComponentSizeLabel() {
		if(componentSizeLabel == null) {
			componentSizeLabel = new JLabel("OpenGL size");
		}
		return componentSizeLabel;
	}

	private JTextField getWidthField() {
		if(widthField == null) {
			widthField = new JTextField();
			// On each key release, unparsable text is cleared, four characters move focus on, and
			// longer text is cut to four first; a pasted "12345" becomes "1234".
			widthField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if(getWidthValue() == -1) {
						getWidthField().setText("");
					} else if(getWidthField().getText().length() == 4) {
						getWidthField().transferFocus();
					} else if(getWidthField().getText().length() > 4) {
						getWidthField().setText(getWidthField().getText().substring(0, 4));
						getWidthField().transferFocus();
					}
				}
			});
			widthField.addKeyListener(this);
		}
		return widthField;
	}

	private JLabel getSizeSeparatorLabel() {
		if(sizeSeparatorLabel == null) {
			sizeSeparatorLabel = new JLabel();
			sizeSeparatorLabel.setText("x");
			sizeSeparatorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			sizeSeparatorLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		return sizeSeparatorLabel;
	}

	private JTextField getHeightField() {
		if(heightField == null) {
			heightField = new JTextField();

			heightField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if(getHeightValue() == -1) {
						getHeightField().setText("");
					} else if(getHeightField().getText().length() == 4) {
						getHeightField().transferFocus();
					} else if(getHeightField().getText().length() > 4) {
						getHeightField().setText(getHeightField().getText().substring(0, 4));
						getHeightField().transferFocus();
					}
				}
			});
			heightField.addKeyListener(this);
		}
		return heightField;
	}

	private JList getRendererList() {
		if(rendererList == null) {
			// An editable setting lists every available API and preselects the configured one; a
			// read-only setting shows just the configured API with nothing selected.
			if(!settings.isGLApiReadOnly()) {
			rendererList = new JList(new AbstractListModel() {
				public int getSize() { return renderers.size(); }
				public Object getElementAt(int index) { return renderers.get(index); }
			});

			int idx = -1;
			for(int i = 0; i < renderers.size(); i++) {
				// Matched by reference, so the configured value must be the same object held in
				// the list.
				if(renderers.get(i) == settings.getOpenGLApi()) {
					idx = i;
					break;
				}
			}

			// An unlisted configured API falls back to the first entry, which Save stores if it is
			// supported.
			if(idx == -1) {
				Log.println("OpenGL Api not found, please contact support.");
				idx = 0;
			}
			rendererList.setSelectedIndex(idx);
		} else {
			rendererList = new JList(new AbstractListModel() {
				public int getSize() { return 1; }
				public Object getElementAt(int index) { return settings.getOpenGLApi(); }
			});
		}

			rendererList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			rendererList.addKeyListener(this);
		}
		return rendererList;
	}

	private JButton getValidateButton() {
		if(validateButton == null) {
			validateButton = new JButton("Save");
			validateButton.addKeyListener(this);
			validateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean fullscreen = getFullscreenBox().isSelected();
					settings.getDisplaySettings().setFullscreen(fullscreen);

					// A negative index means no selection, and the stored resolution is kept.
					int selectedIndex = getResolutionList().getSelectedIndex();
					if(selectedIndex >= 0) {
						Size selectedResolution = resolutions.get(selectedIndex);
						settings.getDisplaySettings().setScreenResolution(selectedResolution);
					}

					int width = getWidthValue();
					int height = getHeightValue();
					// Both fields must parse, or the stored scene size is left unchanged; "800"
					// and "600" give a scene size of 800 by 600.
					Size size = width == -1 || height == -1 ? null : new Size(width, height);
					if(size != null) {
						settings.setSceneSize(size);
					}

					if(!settings.isGLApiReadOnly()) {
						// A runtime failure while reading or applying the selection is logged
						// instead of thrown, so the dialog is still disposed.
						try {
							int rendererIdx = getRendererList().getSelectedIndex();
							GLApiName api = renderers.get(rendererIdx);
							// An unsupported choice is only logged, and the earlier API stays set.
							if(GLApiName.isSupported(api)) {
								settings.setOpenGLApi(api);
							} else {
								Log.printf("Renderer not supported (%s), using: %s\n", api.toString(), settings.getOpenGLApi().toString());
							}
						} catch(RuntimeException rtex) {
							Log.printStack(rtex, "while selecting renderer");
						}
					}

					dispose();
				}
			});
		}
		return validateButton;
	}

	/**
	 * Only the dialog and the components that registered this listener receive the key, so Escape
	 * exits the process only while one of them has focus.
	 */
	public void keyTyped(KeyEvent e) {
		if(e.getKeyChar() == KeyEvent.VK_ESCAPE) {
			System.exit(0);
		}
	}

	public void keyPressed(KeyEvent e) {

	}

	public void keyReleased(KeyEvent e) {

	}

}
