text 老板娘：饶了我吧，我再也不敢害人了。
set N老板娘 L10
close
halt
