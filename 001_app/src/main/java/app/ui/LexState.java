package app.ui;

/**
 * Proceso de lectura que devuelve el siguiente estado o un token.
 */
interface LexState
{
	/**
	 * Returning a LexState continues the scan. Any other object is taken as the finished SqlToken.
	 */
	Object step(StringBuilder buf, char ch);
}
