cmp H事件 L11
jne plain
text 卫兵：你回来得正好，后院传来了奇怪的声音。
set H事件 L12
text 卫兵：修女正在等你，跟我来。
set H事件 L13
jmp go
plain:
text 卫兵：修女就在前面，跟我来。
go:
close
walk 12 14
text 卫兵：到了，修女就在你前面。
close
halt
