/*
 * Converter that maps a Row to true when its PASSWORD column is not null.
 */
package app.ui;

import lib.util.Converter;

final class PasswordColumnFilter implements Converter {

    @Override
    public Object convert(Object object) {
        return !((Row)object).isNullByName("PASSWORD");
    }

}
