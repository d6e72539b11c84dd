text 猎人：森林里的老鼠越来越多了，小心点。
close
halt
