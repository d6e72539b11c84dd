text 天上的声音：勇者，愿光明与你同在。
close
halt
