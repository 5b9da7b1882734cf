package app.ui;

// CLASE VACIA
class Vat349Holder
{
}
