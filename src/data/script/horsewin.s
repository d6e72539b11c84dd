text 人马：你赢了，勇者。我会遵守诺言，让你通过。
set N人马 L3
close
halt
