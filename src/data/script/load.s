# Loading screen: ends the loading at once (op 33).
load
halt
