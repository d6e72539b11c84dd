text 卫兵：修女就在前面，跟我来。
close
walk 12 14
text 卫兵：到了，修女就在你前面。
close
halt
