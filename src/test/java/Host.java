/*
 * Stands in for the browser or Web Start host so the tests can run the cyc applet directly. The
 * constructor reads every param element of cyc.jnlp into a map and makes itself the applet's stub.
 * It then puts the game in a frame, shows it, and calls init() and start() in that order. Tests
 * then drive the game from their own thread: key and mouse events are dispatched straight to it,
 * and until() polls fields that the game loop changes. close() stops the game before the window
 * goes away.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.fail;

/**
 * Does for the tests what javaws does: shows a cyc in a window, gives it the parameters of the
 * shipped cyc.jnlp and the folder of the level images as its codebase, calls init() and start(),
 * and hands keys and clicks on to it as AWT events.
 */
final class Host implements AppletStub, AppletContext, AutoCloseable {
  /**
   * Relative path, so it resolves against the working directory the tests run in.
   */
  static final File WEB = new File("src/main/web");

  final cyc game = new cyc();
  /**
   * A name that appears twice in the jnlp keeps its last value. A name not listed makes
   * getParameter return null.
   */
  final Map<String, String> params = new HashMap<>();
  private final Frame frame = new Frame("cyc");

  Host() throws Exception {
    NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(WEB, "cyc.jnlp")).getElementsByTagName("param");
    for (int i = 0; i < list.getLength(); i++) {
      Element param = (Element) list.item(i);
      params.put(param.getAttribute("name"), param.getAttribute("value"));
    }
    // The stub must be set before init(), because the applet's getParameter and getCodeBase calls
    // are answered through it.
    game.setStub(this);
    game.setPreferredSize(new Dimension(386, 298));
    frame.add(game);
    // pack() sizes the frame around the 386x298 preferred size set just above.
    frame.pack();
    frame.setVisible(true);
    game.init();
    game.start();
  }

  void press(int keyCode, char keyChar) {
    // Component.dispatchEvent runs the listeners on the calling test thread right away, with no
    // modifier keys, instead of queuing the event.
    game.dispatchEvent(new KeyEvent(game, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
        keyCode, keyChar));
  }

  void release(int keyCode, char keyChar) {
    game.dispatchEvent(new KeyEvent(game, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
        keyCode, keyChar));
  }

  /** Presses a key, holds it for two frames, and lets it go. */
  void type(int keyCode, char keyChar) throws InterruptedException {
    press(keyCode, keyChar);
    // The pause gives the game loop time to see the key held down before the release arrives.
    Thread.sleep(150);
    release(keyCode, keyChar);
  }

  void click() {
    // Sends only a press of button 1 at (20,20), with a click count of 1 and no popup; no release
    // follows.
    game.dispatchEvent(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        InputEvent.BUTTON1_DOWN_MASK, 20, 20, 1, false, MouseEvent.BUTTON1));
  }

  /** Waits for the game loop to make the condition true, and fails after 20 seconds. */
  static void until(String what, BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before any sleep, so one that already holds returns at once.
    // Otherwise it is polled every 5 ms, and fail() throws once the deadline has passed.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }
  }

  @Override
  public void close() {
    // Stopping the game before the frame is disposed ends its loop while the component still
    // exists.
    game.stop();
    frame.dispose();
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public URL getDocumentBase() {
    return getCodeBase();
  }

  @Override
  public URL getCodeBase() {
    try {
      // For a folder that exists, File.toURI ends with a slash, so image names resolve inside
      // src/main/web.
      return WEB.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getParameter(String name) {
    return params.get(name);
  }

  @Override
  public AppletContext getAppletContext() {
    return this;
  }

  @Override
  public void appletResize(int width, int height) {}

  @Override
  public Image getImage(URL url) {
    // Toolkit.createImage returns at once; the pixels load when the image is first drawn or
    // measured.
    return Toolkit.getDefaultToolkit().createImage(url);
  }

  @Override
  public AudioClip getAudioClip(URL url) {
    // No audio clips are served through the context.
    return null;
  }

  @Override
  public Applet getApplet(String name) {
    return null;
  }

  @Override
  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singletonList(game));
  }

  @Override
  public void showDocument(URL url) {}

  @Override
  public void showDocument(URL url, String target) {}

  @Override
  public void showStatus(String status) {}

  @Override
  public void setStream(String key, InputStream stream) {}

  @Override
  public InputStream getStream(String key) {
    return null;
  }

  @Override
  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}
