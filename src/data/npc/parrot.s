text 鹦鹉：魔法之城！魔法之城！
close
halt
