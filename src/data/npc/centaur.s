text 人马：想通过这里，就先打败我。
close
halt
