package app.ui;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.PlatformUtil;
import lib.util.ValueSignal;

/**
 * Reads pages from another source on a background thread (run) and serves them by number, blocking
 * readers until a page arrives or reading ends.
 */
public class CachingPageSource extends AbstractPageSource {
	
	private final PageSource source;
	private final boolean showEmptyMessage;
	private final ArrayList pending;
	private final DiskObjectList pageStore;
	
	/**
	 * Crea un miembro que funciona como un caché para las páginas leídas de otro
	 * miembro, con la capacidad de realizar lecturas por adelantado en el otro
	 * miembro en otro thread.
	 */
	public CachingPageSource(PageSource source, boolean showEmptyMessage) {
		super(null);
		
		try {
			this.source = source;
			this.showEmptyMessage = showEmptyMessage;
			pending = new ArrayList();
			pageStore = new DiskObjectList();
		} catch (IOException exc) {
			// The IOException from DiskObjectList is turned into an AssertionError.
			throw new AssertionError(exc.getMessage());
		}
	}
	
	/**
	 * getBounds() es delegado al miembro que está siendo dado caching.
	 */
	@Override
	public Rectangle getBounds() {
		return source.getBounds();
	}
	
	/**
	 * reset() es delegado al miembro que está siendo dado caching, y se encarga
	 * de activar isFinished() para llevar consigo pageAt() en forma inmediata a
	 * devolver null para cuando sea invocado con un número de página mayor que
	 * uno ya obtenido.
	 */
	@Override
	public void reset() {
		
		synchronized (this) {
			if (!isFinished()) {
				// Lock para ponerse de acuerdo sobre el valor de isFinished()
				markFinished();
				// The source is reset only once; the store is closed on every call.
				source.reset();
			}
			pageStore.close();
		}
	}
	
	/**
	 * pageAt() devuelve la página solicitada desde el caché. Cuando la página
	 * solicitada aún no ha sido obtenida, se produce una espera hasta que la
	 * misma esté lista, o hasta que se determine que ya nunca va a llegar.
	 */
	@Override
	public PageFrame pageAt(int pageNo) {
		
		try {
			ValueSignal signal = null;
			
			synchronized (this) {
				// Lock para ponerse de acuerdo sobre el valor de isFinished()
				
				if (pageNo > getIndex()) {
					
					// After a reset, pages beyond those stored return null without waiting.
					if (!isFinished()) {
						// Si aún estamos en condiciones de conseguir la página,
						// esperar a que se obtenga o a que se sepa con certeza
						// que jamás se va a obtener.
						signal = new ValueSignal(pageNo);
						pending.add(signal);
					}
				}
			}
			if (signal != null) {
				// Waits outside the lock so run() can take it to store the page.
				signal.await();
			}
			synchronized (this) {
				// Lock para ponerse de acuerdo sobre pageStore
				
				if (pageNo > getIndex()) {
					// Rechecked because waiters are also woken when reading ends or fails without
					// the page.
					return null;
				} else {
					// Page numbers start at 1; the store is indexed from 0.
					return (PageFrame) pageStore.get(pageNo - 1);
				}
			}
		} catch (IOException exc) {
			PlatformUtil.reportError(exc);
			// A store read failure ends the process.
			PlatformUtil.exitWithCode(-1);
			return null;
		}
	}
	
	/**
	 * Este método lee todas las páginas que pueda del otro miembro y las almacena
	 * en el caché, a razón de una página por vez, en tanto al mismo tiempo se van
	 * notificando a todo thread de lectura que estuviera bloqueado a la espera de
	 * poder obtenerlas.
	 * Para de trabajar cuando ya no gana nada por seguir leyendo, sea por haber
	 * llegado al final o por no necesitárselas más debido a un reset().
	 */
	@Override
	public void run() {
		PageFrame page;
		
		try {
			int pageNo = 1;
			
			while (true) {
				
				synchronized (this) {
					// Lock para ponerse de acuerdo sobre el valor de isFinished()
					
					if (isFinished()) {
						// Checked before every read so a reset stops reading.
						break;
					}
				}
				// Read outside the lock so pageAt callers are not held up by a slow source.
				page = source.pageAt(pageNo);
				
				// An empty source gets one page holding the message, only when showEmptyMessage is
				// set.
				if (page == null && pageNo == 1 && showEmptyMessage) {
					page = createElement();
					TextBlock text = new TextBlock(page.getSize(), FontStyles.VAR_13, HAlign.CENTER);
					text.newLine();
					text.newLine();
					text.newLine();
					text.append((Object) "No se han obtenido resultados.");
					page.addChild(text);
				}
				synchronized (this) {
					// Lock para ponerse de acuerdo sobre pageStore
					
					if (page == null || isFinished()) {
						// A null page ends reading; a reset during the read discards the page just
						// read.
						break;
					}
					// Grabar la nueva página
					pageStore.add(page);
					// The stored count is what pageAt compares page numbers against.
					setIndex(pageStore.size());
					
					// Liberar a quienes estuvieran durmiendo a la espera de
					// la página que ya acaba de ser obtenida
					for (Iterator iter = pending.iterator(); iter.hasNext();) {
						ValueSignal signal = (ValueSignal) iter.next();
						
						// Wakes every reader asking for this page or an earlier one.
						if (signal.getInteger() <= pageNo) {
							iter.remove();
							signal.signal();
						}
					}
					// Avisar que hay una nueva página disponible
					notifyListeners();
					++pageNo;
				}
			}
			synchronized (this) {
				// Lock para ponerse de acuerdo sobre pageStore
				
				if (!isFinished()) {
					// Reached only at the end of the source: the count read is handed on before
					// the source is reset, and listeners are told once more so they see
					// isFinished().
					source.setIndex(getIndex());
					source.reset();
					markFinished();
					notifyListeners();
				}
			}
		} catch (Throwable exc) {
			pageStore.close();
			// Literalmente propagar el error.
			RuntimeException exc2 = new RuntimeException(exc);
			// Keeps the original stack trace on the wrapper.
			exc2.setStackTrace(exc.getStackTrace());
			throw exc2;
		} finally {
			// Asegurarse de liberar a todos los threads que podrían continuar
			// esperando incluso luego de terminar la lectura.
			synchronized (this) {
				
				// Every remaining waiter is woken; it finds its page missing and gets null.
				for (Iterator iter = pending.iterator(); iter.hasNext();) {
					ValueSignal signal = (ValueSignal) iter.next();
					signal.signal();
				}
				pending.clear();
			}
		}
	}
}
