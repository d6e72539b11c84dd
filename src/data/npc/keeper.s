cmp H事件 L42
jne plain
text 守门人：地下城的深处有一条通往山洞小屋的密道。
set H事件 L43
text 守门人：我把密道的门打开了，去吧。
set H事件 L44
close
halt
plain:
text 守门人：没有允许，谁也不能通过这里。
close
halt
