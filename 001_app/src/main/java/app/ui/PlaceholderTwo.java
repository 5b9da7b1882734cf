package app.ui;

class PlaceholderTwo
{
}//class
