	/**
	 * Key press, release and repeat events pass the key code.
	 */
	interface Callback {
		void onKeyPressed(int keyCode);
		void onKeyReleased(int keyCode);
		void onKeyRepeat(int keyCode);
		void onTick();
		void onPaint();
	}
