// _doPrint() of a designed page's print button: the browser prints the page.
function _doPrint() { window.print(); }
