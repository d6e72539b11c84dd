choice 老人：要听听这片大陆的故事吗？|好啊|不用了
cmp R9 L1
jne bye
scroll M
halt
bye:
text 老人：年轻人，路上小心。
close
halt
