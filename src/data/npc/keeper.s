text 守门人：没有允许，谁也不能通过这里。
close
halt
