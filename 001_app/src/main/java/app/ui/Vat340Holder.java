package app.ui;

// CLASE VACIA
class Vat340Holder
{
}
