cmp H事件 L4
jne story
text 老人：你就是要去魔法之城的勇者吧？修女正为修道院的事发愁。
set H事件 L5
text 老人：先回修道院看看她吧。
close
halt
story:
choice 老人：要听听这片大陆的故事吗？|好啊|不用了
cmp R9 L1
jne bye
scroll M
halt
bye:
text 老人：年轻人，路上小心。
close
halt
