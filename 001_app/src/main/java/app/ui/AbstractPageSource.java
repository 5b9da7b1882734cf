package app.ui;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Abstracción de una fuente de páginas.
 */
public abstract class AbstractPageSource extends PageSource implements Runnable {
	
	/**
	 * Not synchronized; listeners run on the thread calling notifyListeners, and adding one during
	 * that loop throws ConcurrentModificationException.
	 */
	private ArrayList listeners = new ArrayList();
	private boolean finished = false;
	
	public AbstractPageSource(Rectangle bounds) {
		super(bounds);
	}
	
	@Override
	protected void finalize() throws Throwable {
		reset();
		super.finalize();
	}
	
	/**
	 * Agrega un oyente que será invocado por notifyListeners() cada vez que
	 * una nueva página está lista.
	 */
	public void addListener(Runnable listener) {
		listeners.add(listener);
	}
	
	/**
	 * Invoca a los oyentes registrados, indicando que hay páginas listas.
	 */
	public void notifyListeners() {
		for (Runnable listener : (ArrayList<Runnable>) listeners) {
			listener.run();
		}
	}
	
	/**
	 * Indica si se obtuvieron todas las páginas. Devuelve verdadero también en
	 * el caso en que se indicó explícitamente que se deseaba obtener sólo una
	 * cantidad parcial de páginas.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	protected void markFinished() {
		// finished only ever goes from false to true in this class.
		finished = true;
	}
	
	/**
	 * Equivalente a pageAt(int).
	 */
	public PageFrame getPage(int pageNo) {
		return pageAt(pageNo);
	}
}
