text 老板娘：客官，要住店吗？
close
halt
