/*
 * Runs the MIDlet lifecycle: the first startApp stops early if the launch trial has expired,
 * otherwise starts the Player2 logic thread; initUi shows a new GameCanvas and destroyApp clears
 * the display before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MoApp extends MIDlet {
	private Display display;
	private GameCanvas canvas;
	boolean uiReady;
	public static int launchCount=0;

	protected void startApp() {
		// launchCount is static and only rises after a successful first start, so later startApp
		// calls only run onResume.
		if (launchCount==0){
			if(TrialOnLaunches.expirationOnLaunches(this)){
				return;
			}
			TrialOnLaunches.lshjavaCheckedExpiration();
			Player2 logic=new Player2(this, 0);
			logic.startThread();
			launchCount+=1;
		}else{
			onResume();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (display != null) {
			display.setCurrent(null);
		}
		notifyDestroyed();
	}

	public void exitApp() {
		destroyApp(false);
	}

	public void initUi() {
		uiReady = false;
		canvas = new GameCanvas(this);
		display=Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void onResume() {
	}

	public void showMainUi() {
		initUi();
	}

	public void resumeSession() {
		onResume();
	}
}
