/*
 * Empty interface that only inherits the constants declared by CTES.
 */
package app.ui;

import apl.cont.call.CTES;

public interface AppConstants
    extends CTES
{
}
