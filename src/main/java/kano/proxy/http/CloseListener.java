package kano.proxy.http;

public abstract interface CloseListener {
	public abstract void onClose();
}
