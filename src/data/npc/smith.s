text 铁匠：好武器能让你事半功倍，去商人那里看看吧。
close
halt
