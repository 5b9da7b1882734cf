package app.ui;

// CLASE VACIA
class Vat347Holder
{
}
